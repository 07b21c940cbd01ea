/*
 * Base for native modules the page reaches through an MDWebview: it holds the context and web
 * view, asks for permissions through PermissionUtils, explains a refused one in a dialog, and
 * sends results and events to the page as mdCallback and mdEvent calls; the web view calls clean
 * on each module when it is destroyed.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * A native module that the page reaches through MDWebview by its public method(String param, String callback).
 */
public class MDModule {
    protected Context mContext;
    protected MDWebview mWebview;

    public MDModule(Context context, MDWebview webview) {
        this.mContext = context;
        this.mWebview = webview;
    }

    public void setPermiss(String[] permissions, PermissionUtils.OnPermissionListener listener) {
        // The context must be an Activity, or this cast throws ClassCastException.
        PermissionUtils.requestPermissions((Activity) mContext, permissions, listener);
    }

    public void showPermissionDialog(String name, String message) {
        new AlertDialog.Builder(mContext)
                .setTitle("权限申请")
                .setMessage("此功能需要" + name + "，请在设置中开启。" + message)
                .setPositiveButton("确定", null)
                .show();
    }

    public void excuteCallback(CallbackInfo callbackInfo) {
        mWebview.callJs("mdCallback", callbackInfo.callbackId, callbackInfo.data);
    }

    public void sendEvent(String name, String data) {
        mWebview.callJs("mdEvent", name, data);
    }

    /** Called when the page closes. */
    public void clean() {
    }
}
