/*
 * Answers questions about the app's running state through Android system services: network
 * connectivity, whether this is the main process, whether tasks remain and whether the app is in
 * the foreground. It also picks the push number and passes through a few saved settings. The
 * process checks share getAppProcess, which scans the running-process list either by this
 * process's pid or by the package name. Each check returns false when a system service or list is
 * unavailable.
 */
package com.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.MaApplication;
import com.solverex.AppDefined;

import java.util.List;

/**
 * 应用状态工具
 */
public class AppUtil {

    // 网络是否连接
    public static boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) MaApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return false;
        }
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void exitApp(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }

    public static String getAdverPath() {
        return SharedPreferencesUtil.getAdverPath();
    }

    // 推送编号
    public static int getPushNum() {
        // Uses the alternate push number only when the build flag is set and the system property
        // ro.build.version.emui is non-empty; otherwise it uses the default number.
        return AppDefined.IS_CONFIG_HUAWEI && isEmuiSystem() ? AppDefined.APP_PUSH_NUM_HUAWEI : AppDefined.APP_PUSH_NUM;
    }

    public static String getPushToken() {
        return SharedPreferencesUtil.getPushTokenXinGe();
    }

    // 是否华为EMUI系统
    public static boolean isEmuiSystem() {
        try {
            // The class is reached by reflection. Any failure, such as the class or method not
            // being found, returns false.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            String strEmui = (String) cls.getMethod("get", String.class, String.class).invoke(null, "ro.build.version.emui", "");
            return !TextUtils.isEmpty(strEmui);
        } catch (Exception e) {
            return false;
        }
    }

    // 当前进程是否主进程
    public static boolean isMainProcess() {
        ActivityManager.RunningAppProcessInfo info = getAppProcess(true);
        // True only when the process with this pid has exactly the package name. A process under
        // any other name, such as a separate service process, fails the check.
        return info != null && MaApplication.getContext().getPackageName().equals(info.processName);
    }

    // 应用是否还有任务
    public static boolean isAppMainThreadAlive() {
        ActivityManager am = (ActivityManager) MaApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.AppTask> listTask = am.getAppTasks();
        return listTask != null && !listTask.isEmpty();
    }

    // 应用是否在前台
    public static boolean isAppMainThreadOnForeground() {
        ActivityManager.RunningAppProcessInfo info = getAppProcess(false);
        // Looks up the process named after the package rather than this pid, so a call from
        // another process still reports on the main one.
        return info != null && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    // This process (bByPid) or the app's main process, among the running ones
    private static ActivityManager.RunningAppProcessInfo getAppProcess(boolean bByPid) {
        ActivityManager am = (ActivityManager) MaApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> listInfo = am == null ? null : am.getRunningAppProcesses();
        if (listInfo != null) {
            for (ActivityManager.RunningAppProcessInfo info : listInfo) {
                if (bByPid ? info.pid == android.os.Process.myPid() : MaApplication.getContext().getPackageName().equals(info.processName)) {
                    return info;
                }
            }
        }
        return null;
    }
}
