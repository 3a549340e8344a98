/*
 * Callback contract whose success and failure methods each receive the permission names concerned,
 * plus two integer constants.
 */
package com.zenlerex.bleaircleaner.permission;

/**
 * 权限申请接口
 */

public interface OnPermissionCallback {

    int PERMISSION_ALERT_WINDOW = 0xAD1;

    int PERMISSION_WRITE_SETTING = 0xAD2;

    /**
     * Permission success
     */
    void onSuccess(String... permissions);

    /**
     * Permission failed
     */
    void onFail(String... permissions);
}
