package com.util;

/**
 * 运行时权限请求的回调，由 PermissionHelper 使用。
 */
public interface PermissionInterface {
    // 请求码，onRequestPermissionsResult 用它识别本次请求
    int getPermissionsRequestCode();

    // 需要的权限
    String[] getPermissions();

    // 全部已授权
    void requestPermissionsSuccess();

    // 有权限被拒绝
    void requestPermissionsFail();
}
