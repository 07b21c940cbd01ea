/*
 * Bridges a web page to the JPush SDK. Page calls such as init, bindAliasAndTags and
 * clearNotification arrive with a JSON string param and a callback id, and results go back as JSON
 * through excuteCallback. Callback ids are kept in fields so later events can answer them:
 * initCallback for handleInit, msgCallback for handleMessageCallback, and tagAliasCallback for the
 * asynchronous alias result. init must get storage permission before it registers this module with
 * MyReceiver and starts the SDK. clean undoes that registration.
 */
package com.pelronor.hybird.module.jpush;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.pelronor.hybird.md.engine.bridge.IPermission;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDJpush extends MDModule {
    /**
     * Set only inside the permission-granted path of init, so clean detaches MyReceiver only when
     * init actually attached it.
     */
    private boolean isInit;
    private String tagAliasCallback;
    private String initCallback;
    private String msgCallback;

    public MDJpush(Context context, MDWebview webview) {
        super(context, webview);
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE. iPermission runs only when it is granted; on denial a dialog
     * is shown instead and nothing reaches the caller.
     */
    public void initPermison(final IPermission iPermission) {
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        setPermiss(permissions, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                iPermission.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                showPermissionDialog("读取存储权限", "");
            }
        });
    }

    /**
     * The callback id is stored but not answered here; {"status":1} or {"status":0} is sent later
     * by handleInit. If permission is denied, isInit stays false and the SDK is not started.
     */
    public void init(String param, String callback) {
        this.initCallback = callback;

        initPermison(new IPermission() {
            @Override
            public void onPermissionGranted() {
                JPushInterface.setDebugMode(false);
                // Hands this module to MyReceiver before the SDK starts, so it is already in place
                // when init runs; clean passes null to undo it.
                MyReceiver.intMdJpush(MDJpush.this);
                JPushInterface.init(mContext.getApplicationContext());
                isInit = true;
            }
        });
    }

    /**
     * Answers at once with {"id": ...}, which holds the SDK registration id for the application
     * context.
     */
    public void getRegistrationId(String param, String callback) {
        String id = JPushInterface.getRegistrationID(mContext.getApplicationContext());
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callback;
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackInfo.data = obj.toString();
        excuteCallback(callbackInfo);
    }

    /**
     * Only one message listener is kept; a later call replaces the earlier callback id.
     */
    public void setListener(String param, String callback) {
        this.msgCallback = callback;
    }

    public void removeListener(String param, String callback) {
        this.msgCallback = null;
    }

    /**
     * The result of setAliasAndTags is posted to handler rather than answered here, so the
     * callback to the page runs on the thread whose looper the handler is bound to. what -1 marks
     * an alias result and arg1 carries the status code.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            Message msg = Message.obtain();
            msg.what = -1;
            msg.arg1 = code;
            handler.sendMessage(msg);
        }

    };

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == -1) {
                handleBindAliasAndTags(msg.arg1);
            }
        }
    };

    /**
     * An empty param returns with no callback at all. tagAliasCallback is a single field, so a
     * second call made before the first result arrives sends both results to the newer callback
     * id.
     */
    public void bindAliasAndTags(String param, String callback) {
        if (MDTextUtil.isEmpty(param)) return;
        this.tagAliasCallback = callback;
        try {
            JSONObject obj = new JSONObject(param);
            String alias = null;
            // LinkedHashSet keeps tag order and drops duplicates. For example, tags
            // ["vip","vip","a b"] become {vip}, because "a b" fails the pattern on its space.
            Set<String> tagSet = new LinkedHashSet<String>();
            if (obj.has("alias")) {
                alias = obj.getString("alias");
                //检查 alias 的有效性
                if (!isValidTagAndAlias(alias)) {
                    // An invalid alias is sent as null instead of rejecting the whole call.
                    alias = null;
                }
            }
            if (obj.has("tags")) {
                JSONArray array = obj.getJSONArray("tags");
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    //检查 tag 的有效性
                    if (isValidTagAndAlias(array.getString(i))) {
                        tagSet.add(array.getString(i));
                    }
                }
            }
            JPushInterface.setAliasAndTags(mContext.getApplicationContext(), alias, tagSet, mAliasCallback);
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed param (not JSON, or alias or tags of the wrong type) reports statusCode
            // -1 through the same path as SDK results.
            handleBindAliasAndTags(-1);
        }
    }

    /**
     * An empty param returns without a callback. A missing id keeps -1, so {} clears all
     * notifications while {"id":5} clears only notification 5. Either way status 1 is returned,
     * and a JSON error returns status -1.
     */
    public void clearNotification(String param, String callback) {
        if (MDTextUtil.isEmpty(param)) return;
        try {
            JSONObject obj = new JSONObject(param);
            int id = -1;
            if (obj.has("id")) {
                id = obj.getInt("id");
            }
            if (id == -1) {
                JPushInterface.clearAllNotifications(mContext.getApplicationContext());
            } else {
                JPushInterface.clearNotificationById(mContext.getApplicationContext(), id);
            }
            handleClearNotification(1, callback);
        } catch (JSONException e) {
            e.printStackTrace();
            handleClearNotification(-1, callback);
        }
    }

    private void handleClearNotification(int status, String callback) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callback;
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackInfo.data = obj.toString();
        excuteCallback(callbackInfo);
    }

    /**
     * Reads the callback id from tagAliasCallback rather than a parameter, so it answers whichever
     * bindAliasAndTags call set it last.
     */
    private void handleBindAliasAndTags(int code) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("statusCode", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = tagAliasCallback;
        callbackInfo.data = obj.toString();
        excuteCallback(callbackInfo);
    }

    /**
     * Data is forwarded unchanged. With no listener set, or after removeListener, it is dropped.
     */
    public void handleMessageCallback(String data) {
        if (!TextUtils.isEmpty(msgCallback)) {
            CallbackInfo callbackInfo = new CallbackInfo();
            callbackInfo.callbackId = msgCallback;
            callbackInfo.data = data;
            excuteCallback(callbackInfo);
        }
    }

    public void handleInit(boolean success) {
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = initCallback;
        JSONObject obj = new JSONObject();
        try {
            if (success) {
                obj.put("status", 1);
            } else {
                obj.put("status", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackInfo.data = obj.toString();
        excuteCallback(callbackInfo);
    }

    /**
     * Goes out as a named page event rather than to a stored callback id, so no setListener call
     * is needed for it.
     */
    public void handleNotificationClick(String data) {
        sendEvent("notifyclicked", data);
    }

    private boolean isValidTagAndAlias(String s) {
        // The whole string must be one or more characters from the class: CJK ideographs, ASCII
        // letters and digits, and the listed symbols. An empty string, or one containing a space,
        // fails. The pattern is compiled again on every call.
        Pattern p = Pattern.compile("^[\\u4E00-\\u9FA50-9a-zA-Z_@!#$&*+=.|￥¥]+$");
        Matcher m = p.matcher(s);
        return m.matches();
    }

    @Override
    public void clean() {
        if (isInit) {
            MyReceiver.intMdJpush(null);
        }
    }
}
