// Plain stand-in for the CRP wristband SDK's connection. The real one exchanges Bluetooth LE
// messages with the wristband (a device, not available here); this one answers from the simulated
// wristband of CRPBleClient.setWristband().
package com.crrepa.ble.conn;

import com.crrepa.ble.CRPBleClient;
import com.crrepa.ble.conn.callback.CRPDeviceBatteryCallback;

public class CRPBleConnection {
    private final String m_strMac;
    private volatile boolean m_bIsConnected = true;

    public CRPBleConnection(String strMac) {
        m_strMac = strMac;
    }

    /**
     * Answers on a background thread, as the SDK does; no answer once disconnected or when the
     * wristband is gone.
     */
    public void queryDeviceBattery(final CRPDeviceBatteryCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int s32Battery = CRPBleClient.getWristbandBattery(m_strMac);
                if (m_bIsConnected && s32Battery >= 0) {
                    callback.onDeviceBattery(s32Battery);
                }
            }
        }, "CRPBleBattery").start();
    }

    // Called by CRPBleClient.disconnect().
    public void close() {
        m_bIsConnected = false;
    }
}
