/*
 * Receives WeChat SDK results for the app. onCreate reads the app id from the third-party config,
 * builds the API and lets it dispatch the launching intent to onReq or onResp. onResp turns share,
 * auth and mini program results into a JSON string under the extra "devicedata". It sends that as
 * a local broadcast with action share, auth or launchmini, then finishes the activity.
 */
package com.pelronor.mdlife.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    private BaseResp bresp = null;
    private String weixinAppId = null;
    /**
     * Compared with resp.getType() in onResp to select the share branch; WXAPI_AUTH selects the
     * auth branch in the same way.
     */
    private int WXAPI_SHARE = 2;
    private int WXAPI_AUTH = 1;

    protected void onCreate(Bundle savedInstanceState) {
        // If the "weiXin" config is empty or its JSON lacks apiKey, weixinAppId stays null and is
        // passed to createWXAPI as is.
        String thirdConfig = MDModlueUtil.getThirdConfigInfo("weiXin", this);
        if (!TextUtils.isEmpty(thirdConfig)) {
            try {
                JSONObject json = new JSONObject(thirdConfig);
                weixinAppId = json.getString("apiKey");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        api = WXAPIFactory.createWXAPI(this, weixinAppId, true);
        // handleIntent calls back into onReq or onResp on this activity, and it does so before
        // super.onCreate runs.
        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
    }


    /**
     * Requests are ignored and, unlike onResp, this method does not call finish.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp != null) {
            bresp = resp;
        }
        MDModlueUtil.log("!!!!!!!+++resp" + resp.getType());
        MDModlueUtil.log("!!!!!!!+++resp" + resp.errCode);
        if (resp.getType() == WXAPI_SHARE) {
            // If building the payload throws, the empty catch discards it and no broadcast is sent
            // for that response.
            try {
                JSONObject jsonObject = new JSONObject();
                // status is true only for errCode 0, while code always carries the raw errCode.
                // For example, errCode -2 gives {"status":false,"code":-2}.
                if (resp.errCode == 0) {
                    jsonObject.put("status", true);
                } else {
                    jsonObject.put("status", false);
                }
                jsonObject.put("code", resp.errCode);
                Intent intent = new Intent("share");
                intent.putExtra("devicedata", jsonObject.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } catch (Exception e) {
            }
        } else if (resp.getType() == WXAPI_AUTH) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The cast relies on a getType of WXAPI_AUTH meaning a SendAuth.Resp. The login
                // code goes into the payload only on success, while errCode is always sent.
                String code = ((SendAuth.Resp) resp).code;
                if (resp.errCode == 0) {
                    jsonObject.put("status", true);
                    jsonObject.put("code", code);
                } else {
                    jsonObject.put("status", false);
                }
                jsonObject.put("errCode", resp.errCode);
                Intent intent = new Intent("auth");
                intent.putExtra("devicedata", jsonObject.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } catch (Exception e) {
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            try {
                JSONObject jsonObject = new JSONObject();
                if (resp.errCode == 0) {
                    jsonObject.put("status", true);
                } else {
                    jsonObject.put("status", false);
                }
                jsonObject.put("code", resp.errCode);
                // extMsg carries the data returned by the mini program.
                jsonObject.put("extraData", ((WXLaunchMiniProgram.Resp) resp).extMsg);

                Intent intentMini = new Intent("launchmini");
                intentMini.putExtra("devicedata", jsonObject.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentMini);
            } catch (Exception e) {

            }

        }
        // Runs for every response type, including ones that match no branch, so the activity
        // closes after each result.
        finish();
    }
}
