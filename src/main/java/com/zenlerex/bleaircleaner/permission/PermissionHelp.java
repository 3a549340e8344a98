/*
 * Checks the asked permissions and asks the user only for the missing ones, keeping one caller
 * callback until an answer comes back. Runtime permissions go through requestPermissions with
 * PERMISSION_REQUEST, while overlay and write-settings permissions each open their settings screen
 * with a request code from OnPermissionCallback. The asking activity must pass
 * onRequestPermissionsResult to handlePermissionCallback and onActivityResult to
 * handleSpecialPermissionCallback; both end in answer, which hands the result to the kept callback
 * and clears it. When one request opens more than one of these, the first answer to arrive uses
 * the callback and later answers are ignored.
 */
package com.zenlerex.bleaircleaner.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请：运行时权限由 onRequestPermissionsResult 返回，悬浮窗和修改设置权限由设置界面的
 * onActivityResult 返回
 */
public class PermissionHelp {

    private static final int PERMISSION_REQUEST = 0xAD0;

    private static final PermissionHelp INSTANCE = new PermissionHelp();

    /**
     * At most one callback is kept; a later request with missing permissions replaces it.
     */
    private OnPermissionCallback callback;

    public static PermissionHelp getInstance() {
        return INSTANCE;
    }

    /**
     * The context is the activity that asks. With every permission granted the callback is
     * answered at once; else it is kept until the activity forwards the answer.
     */
    public void requestPermission(Context context, OnPermissionCallback callback, String... permissions) {
        // A context that is not an Activity throws ClassCastException here.
        Activity activity = (Activity) context;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // With nothing missing, the callback is answered at once with every asked permission
            // and is not kept.
            callback.onSuccess(permissions);
            return;
        }
        this.callback = callback;
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        // remove is true only when the permission was in the list, and it also takes it out of the
        // runtime request.
        if (missing.remove(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri),
                    OnPermissionCallback.PERMISSION_ALERT_WINDOW);
        }
        if (missing.remove(Manifest.permission.WRITE_SETTINGS)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri),
                    OnPermissionCallback.PERMISSION_WRITE_SETTING);
        }
        // Asking for CAMERA and SYSTEM_ALERT_WINDOW with both missing opens the overlay screen and
        // requests only CAMERA at runtime.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    public void handlePermissionCallback(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes leave the kept callback untouched.
        if (requestCode != PERMISSION_REQUEST) {
            return;
        }
        List<String> refused = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refused.add(permissions[i]);
            }
        }
        // Empty results mean the request was interrupted, which counts as a refusal.
        boolean granted = grantResults.length > 0 && refused.isEmpty();
        // Success reports every permission in the result; failure reports only the refused ones.
        answer(granted, granted ? permissions : refused.toArray(new String[0]));
    }

    public void handleSpecialPermissionCallback(Activity activity, int requestCode, int resultCode, Intent data) {
        String permission = requestCode == OnPermissionCallback.PERMISSION_ALERT_WINDOW ? Manifest.permission.SYSTEM_ALERT_WINDOW
                : requestCode == OnPermissionCallback.PERMISSION_WRITE_SETTING ? Manifest.permission.WRITE_SETTINGS : null;
        if (permission != null) {
            // The answer comes from the current setting, not from resultCode.
            answer(checkPermission(activity, permission), permission);
        }
    }

    public boolean checkPermission(Activity activity, String permission) {
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return Settings.canDrawOverlays(activity);
        }
        if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
            return Settings.System.canWrite(activity);
        }
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // A kept callback is answered once.
    private void answer(boolean granted, String... permissions) {
        // Cleared before answering, so a callback that starts a new request keeps the callback
        // that request stored.
        OnPermissionCallback pending = callback;
        callback = null;
        if (pending == null) {
            return;
        }
        if (granted) {
            pending.onSuccess(permissions);
        } else {
            pending.onFail(permissions);
        }
    }
}
