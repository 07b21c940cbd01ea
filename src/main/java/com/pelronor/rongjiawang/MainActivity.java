/*
 * Launcher activity showing a full-screen MDWebview and loading index.html from the assets; it
 * passes permission results to PermissionUtils so a waiting listener is answered, and destroys the
 * web view, which runs each module's clean, when the activity is destroyed.
 */
package com.pelronor.rongjiawang;

import android.app.Activity;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.jpush.MDJpush;

/**
 * The launcher: the start page in an MDWebview, with the native modules it calls.
 */
public class MainActivity extends Activity {
    private MDWebview webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webview = new MDWebview(this);
        // Registered before the page loads, so the page's first calls find the module.
        webview.registerModule("jpush", new MDJpush(this, webview));
        setContentView(webview);
        webview.loadUrl("file:///android_asset/index.html");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        webview.destroy();
        super.onDestroy();
    }
}
