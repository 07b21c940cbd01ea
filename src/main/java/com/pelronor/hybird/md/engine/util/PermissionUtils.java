/*
 * Static state links a permission request to its answer: requestPermissions stores the listener
 * only when some permission is still missing, and the activity's onRequestPermissionsResult must
 * forward to onRequestPermissionsResult here, which answers that listener once with either success
 * or the refused permissions.
 */
package com.pelronor.hybird.md.engine.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the activity for permissions; its onRequestPermissionsResult answers the waiting listener.
 */
public class PermissionUtils {
    public static final int REQUEST_CODE = 1001;
    /**
     * Only one request can wait; a second request before the answer replaces the first listener,
     * which then never hears back.
     */
    private static OnPermissionListener listener;

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }

    public static void requestPermissions(Activity activity, String[] permissions, OnPermissionListener l) {
        for (String p : permissions) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                listener = l;
                activity.requestPermissions(permissions, REQUEST_CODE);
                return;
            }
        }
        // When every permission is already held the listener runs at once and nothing is stored.
        l.onPermissionGranted();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || listener == null) return;
        OnPermissionListener l = listener;
        // Cleared before the listener runs, so a repeated or stray result with this request code
        // does nothing.
        listener = null;
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            l.onPermissionGranted();
        } else {
            l.onPermissionDenied(denied.toArray(new String[0]));
        }
    }
}
