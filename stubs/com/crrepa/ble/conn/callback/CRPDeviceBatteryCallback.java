// Plain stand-in for the CRP wristband SDK's battery callback (the real SDK needs a Bluetooth LE
// device and can't run here).
package com.crrepa.ble.conn.callback;

public interface CRPDeviceBatteryCallback {
    // Battery level in percent.
    void onDeviceBattery(int percent);
}
