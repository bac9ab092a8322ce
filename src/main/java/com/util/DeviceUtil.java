/*
 * Classifies device type numbers and keeps device fields in step between the database and the
 * in-memory device lists. The check methods compare a type against the constants below. The update
 * methods turn each value into a string and pass it to update. update writes the database row
 * first, then patches every matching map in the main and sub device lists held by MaApplication.
 */
package com.util;

import com.MaApplication;
import com.database.MaDataBase;

import java.util.HashMap;
import java.util.List;

/**
 * 设备类型判断和设备信息更新
 */
public class DeviceUtil {
    // 设备类型, any other number is a plain video device
    public static final long PANEL = 1;
    public static final long MAX_PANEL = 2;
    public static final long GS_S2 = 3;
    public static final long FISH_EYE = 4;
    public static final long IPC = 5;
    public static final long SMART_REMOTE = 6;
    public static final long SMART_GATEWAY = 7;
    public static final long SMART_ACCESS = 8;
    public static final long ANDROID_HOST = 9;
    public static final long DVR_GD = 10;
    public static final long HIFI_PANEL = 11;
    public static final long HIFI_MINI_PANEL = 12;
    public static final long WIFI_GSM65_PANEL = 13;
    public static final long WIFI_GD_HOST_PANEL = 14;
    public static final long H265_99 = 15;
    public static final long WIFI_PANEL = 16;
    public static final long DOOR_BELL_H265 = 17;

    /**
     * Three types count as a panel here: PANEL, MAX_PANEL and WIFI_PANEL. So checkIsPanel(16) is
     * true, while the types 11 and 12 return false.
     */
    public static boolean checkIsPanel(long s64DevType) {
        return s64DevType == PANEL || s64DevType == MAX_PANEL || s64DevType == WIFI_PANEL;
    }

    public static boolean checkIsMaxPanel(long s64DevType) {
        return s64DevType == MAX_PANEL;
    }

    public static boolean checkIsGsS2(long s64DevType) {
        return s64DevType == GS_S2;
    }

    public static boolean checkIsFishEye(long s64DevType) {
        return s64DevType == FISH_EYE;
    }

    public static boolean checkIsIpc(long s64DevType) {
        return s64DevType == IPC;
    }

    public static boolean checkIsSmartRemote(long s64DevType) {
        return s64DevType == SMART_REMOTE;
    }

    public static boolean checkIsSmartGateway(long s64DevType) {
        return s64DevType == SMART_GATEWAY;
    }

    public static boolean checkIsSmartAccess(long s64DevType) {
        return s64DevType == SMART_ACCESS;
    }

    public static boolean checkIsAndroidHost(long s64DevType) {
        return s64DevType == ANDROID_HOST;
    }

    public static boolean checkIsDvrGd(long s64DevType) {
        return s64DevType == DVR_GD;
    }

    public static boolean checkIsHiFiPanel(long s64DevType) {
        return s64DevType == HIFI_PANEL;
    }

    public static boolean checkIsHiFiMiniPanel(long s64DevType) {
        return s64DevType == HIFI_MINI_PANEL;
    }

    public static boolean checkIsWiFiGsm65Panel(long s64DevType) {
        return s64DevType == WIFI_GSM65_PANEL;
    }

    public static boolean checkIsWiFiGdHostPanel(long s64DevType) {
        return s64DevType == WIFI_GD_HOST_PANEL;
    }

    public static boolean checkIs99H265(long s64DevType) {
        return s64DevType == H265_99;
    }

    public static boolean checkIsWiFiPanel(long s64DevType) {
        return s64DevType == WIFI_PANEL;
    }

    public static boolean checkIsDoorBellH265(long s64DevType) {
        return s64DevType == DOOR_BELL_H265;
    }

    // 更新布防状态
    public static void updateAlarmState(String strDevId, int s32AlarmStatus) {
        update(strDevId, "AlarmStatus", String.valueOf(s32AlarmStatus));
    }

    // 更新布防状态, 在线状态和设备类型
    public static void updateState(String strDevId, int s32AlarmStatus, int s32State, long s64DevType) {
        // Each field is a separate database update, so this makes three writes. Values are stored
        // as decimal strings; for example, type 15 becomes "15".
        update(strDevId, "AlarmStatus", String.valueOf(s32AlarmStatus));
        update(strDevId, "DevState", String.valueOf(s32State));
        update(strDevId, "DevType", String.valueOf(s64DevType));
    }

    // 更新设备类型和网络类型
    public static void updateState(String strDevId, long s64DevType, int s32NetType) {
        update(strDevId, "DevType", String.valueOf(s64DevType));
        update(strDevId, "NetType", String.valueOf(s32NetType));
    }

    public static void updatePrivacy(String strDevId, int s32Privacy) {
        update(strDevId, "Privacy", String.valueOf(s32Privacy));
    }

    public static void updateDevAlias(String strDevId, String strAlias) {
        update(strDevId, "Alias", strAlias);
    }

    // 更新数据库和内存中的设备信息
    private static void update(String strDevId, String strKey, String strValue) {
        // The database row is written before the lists. If updateDevice throws, the in-memory
        // lists stay unchanged.
        new MaDataBase().updateDevice(strDevId, strKey, strValue);
        // Both lists are searched because the id may sit in either one; a device found in both is
        // updated in each.
        updateList(MaApplication.getMainDevList(), strDevId, strKey, strValue);
        updateList(MaApplication.getSubDevList(), strDevId, strKey, strValue);
    }

    /**
     * Patches every map whose DevId equals strDevId, not only the first, so duplicate entries stay
     * consistent. A null list or null id leaves everything untouched, and null entries are
     * skipped.
     */
    private static void updateList(List<HashMap<String, Object>> listMapDev, String strDevId, String strKey, String strValue) {
        if (listMapDev == null || strDevId == null) {
            return;
        }
        for (HashMap<String, Object> hmDev : listMapDev) {
            // The test is strDevId.equals, so a DevId stored as a non-String object never matches.
            if (hmDev != null && strDevId.equals(hmDev.get("DevId"))) {
                hmDev.put(strKey, strValue);
            }
        }
    }
}
