/*
 * Runs a runtime permission request for an activity on behalf of a PermissionInterface, which
 * supplies the permissions, the request code and the success and fail callbacks.
 * requestPermissions asks the system only for permissions not yet granted. The activity must then
 * pass its onRequestPermissionsResult arguments to requestPermissionsResult, which checks the code
 * and calls exactly one callback.
 */
package com.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限请求：已全部授权时直接回调成功，否则向系统请求未授权的权限。
 */
public class PermissionHelper {
    private Activity m_activity;
    private PermissionInterface m_permissionInterface;

    public PermissionHelper(Activity activity, PermissionInterface permissionInterface) {
        m_activity = activity;
        m_permissionInterface = permissionInterface;
    }

    public void requestPermissions() {
        List<String> listDenied = new ArrayList<>();
        for (String strPermission : m_permissionInterface.getPermissions()) {
            // Only permissions not yet granted are requested. When all are already granted,
            // success is called at once and no result arrives later.
            if (ContextCompat.checkSelfPermission(m_activity, strPermission) != PackageManager.PERMISSION_GRANTED) {
                listDenied.add(strPermission);
            }
        }

        if (listDenied.isEmpty()) {
            m_permissionInterface.requestPermissionsSuccess();
        } else {
            ActivityCompat.requestPermissions(m_activity, listDenied.toArray(new String[0]),
                    m_permissionInterface.getPermissionsRequestCode());
        }
    }

    /**
     * Answers the activity's onRequestPermissionsResult.
     *
     * @return true when the result belongs to this helper's request code
     */
    public boolean requestPermissionsResult(int s32RequestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are left for the caller to handle.
        if (s32RequestCode != m_permissionInterface.getPermissionsRequestCode()) {
            return false;
        }

        // An empty result means the request was cancelled, which counts as a denial.
        boolean bIsAllGranted = grantResults != null && grantResults.length > 0;
        if (bIsAllGranted) {
            // One denial among several makes the whole request fail.
            for (int s32Result : grantResults) {
                if (s32Result != PackageManager.PERMISSION_GRANTED) {
                    bIsAllGranted = false;
                    break;
                }
            }
        }

        if (bIsAllGranted) {
            m_permissionInterface.requestPermissionsSuccess();
        } else {
            m_permissionInterface.requestPermissionsFail();
        }
        return true;
    }
}
