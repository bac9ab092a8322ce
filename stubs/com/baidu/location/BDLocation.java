// Plain stand-in for the Baidu location SDK's location result (the real SDK needs Baidu's
// location services and can't run here). LocationClient fills it from Android's own location.
package com.baidu.location;

/**
 * Coordinates stay in Android's WGS84, not converted to Baidu's coordinate types.
 */
public class BDLocation {
    private final double m_dLatitude;
    private final double m_dLongitude;
    private final String m_strAddr;

    BDLocation(double dLatitude, double dLongitude, String strAddr) {
        m_dLatitude = dLatitude;
        m_dLongitude = dLongitude;
        m_strAddr = strAddr;
    }

    // Address, null when unknown.
    public String getAddrStr() {
        return m_strAddr;
    }

    public double getLatitude() {
        return m_dLatitude;
    }

    public double getLongitude() {
        return m_dLongitude;
    }
}
