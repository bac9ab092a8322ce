/*
 * Returns a per-install id: the saved UUID, or on first use a random one that is saved and then
 * returned. The method is synchronized so that two first calls cannot create two different ids.
 */
package com.util;

import android.text.TextUtils;

import java.util.UUID;

/**
 * 本安装的唯一标识: made once at random and kept in the settings.
 */
public class DeviceUuidFactory {

    public static synchronized String getDeviceUuid() {
        String strUuid = SharedPreferencesUtil.getDeviceUuid();
        if (TextUtils.isEmpty(strUuid)) {
            strUuid = UUID.randomUUID().toString();
            SharedPreferencesUtil.saveDeviceUuid(strUuid);
        }
        return strUuid;
    }
}
