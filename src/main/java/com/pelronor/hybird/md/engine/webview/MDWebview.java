/*
 * Web view that page scripts reach as MDBridge: call posts to the main thread, looks up the module
 * registered under the given name and invokes its (param, callback) method by reflection. Modules
 * answer through callJs, which quotes both arguments as JSON strings. destroy runs each module's
 * clean, then empties the registry.
 */
package com.pelronor.hybird.md.engine.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The page calls MDBridge.call(module, method, param, callback); results reach it as mdCallback(callback, data)
 * and events as mdEvent(name, data).
 */
public class MDWebview extends WebView {
    private final Map<String, MDModule> modules = new HashMap<String, MDModule>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public MDWebview(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "MDBridge");
    }

    public void registerModule(String name, MDModule module) {
        modules.put(name, module);
    }

    /** Called on a WebView thread: the module runs on the main thread. */
    @JavascriptInterface
    public void call(final String module, final String method, final String param, final String callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MDModule m = modules.get(module);
                try {
                    // getDeclaredMethod looks only at the module's own class, not its
                    // superclasses; an unregistered name leaves m null, and that, a missing method
                    // or an exception thrown by the method all end in the log line.
                    m.getClass().getDeclaredMethod(method, String.class, String.class).invoke(m, param, callback);
                } catch (Exception e) {
                    MDModlueUtil.log("no bridge method " + module + "." + method + ": " + e);
                }
            }
        });
    }

    public void callJs(String function, String first, String data) {
        // Quoting makes each argument a JS string literal: ("mdCallback", "init",
        // "{\"status\":1}") runs mdCallback("init","{\"status\":1}").
        evaluateJavascript(function + "(" + JSONObject.quote(first) + "," + JSONObject.quote(data) + ")", null);
    }

    @Override
    public void destroy() {
        for (MDModule m : modules.values()) {
            m.clean();
        }
        modules.clear();
        super.destroy();
    }
}
