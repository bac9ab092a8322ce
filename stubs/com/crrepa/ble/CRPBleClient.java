// Plain stand-in for the CRP wristband SDK's client. The real SDK talks to a Bluetooth LE
// wristband, which needs a device and can't run here; this one connects to one simulated
// wristband set with setWristband().
package com.crrepa.ble;

import android.content.Context;

import com.crrepa.ble.conn.CRPBleConnection;

public class CRPBleClient {
    // 模拟的手环
    private static String s_strWristbandMac;
    private static int s_s32WristbandBattery;

    private CRPBleConnection m_connection;

    private CRPBleClient() {
    }

    // The simulation needs no context.
    public static CRPBleClient create(Context context) {
        return new CRPBleClient();
    }

    /**
     * Sets the simulated wristband: its MAC (null for none) and battery percent.
     */
    public static synchronized void setWristband(String strMac, int s32Battery) {
        s_strWristbandMac = strMac;
        s_s32WristbandBattery = s32Battery;
    }

    /**
     * Battery percent of the simulated wristband with that MAC, -1 when it is not there.
     */
    public static synchronized int getWristbandBattery(String strMac) {
        if (s_strWristbandMac == null || !s_strWristbandMac.equalsIgnoreCase(strMac)) {
            return -1;
        }
        return s_s32WristbandBattery;
    }

    /**
     * @return the connection, or null when no wristband with that MAC is in reach
     */
    public synchronized CRPBleConnection connect(String strMac) {
        // Connects at once whenever the MAC matches, ignoring case, and never drops later, while a
        // Bluetooth LE connection is set up asynchronously and can be lost.
        if (getWristbandBattery(strMac) < 0) {
            return null;
        }
        disconnect();
        m_connection = new CRPBleConnection(strMac);
        return m_connection;
    }

    public synchronized void disconnect() {
        if (m_connection != null) {
            m_connection.close();
            m_connection = null;
        }
    }
}
