/*
 * Callback interface with a single no-argument hook, onPermissionGranted.
 */
package com.pelronor.hybird.md.engine.bridge;

public interface IPermission {
    void onPermissionGranted();
}
