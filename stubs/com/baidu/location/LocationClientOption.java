// Plain stand-in for the Baidu location SDK's options (the real SDK needs Baidu's location
// services and can't run here). The stand-in LocationClient does not use them; they are only kept.
package com.baidu.location;

public class LocationClientOption {
    /**
     * Only Hight_Accuracy exists here; Baidu's LocationMode also has Battery_Saving and
     * Device_Sensors.
     */
    public enum LocationMode {
        Hight_Accuracy
    }

    private LocationMode m_locationMode;
    private String m_strCoorType;
    private int m_s32ScanSpan;
    private boolean m_bIsNeedAddress;
    private boolean m_bIsOpenGps;
    private boolean m_bIsLocationNotify;
    private boolean m_bIsNeedLocationDescribe;
    private boolean m_bIsNeedLocationPoiList;
    private boolean m_bIsIgnoreKillProcess;
    private boolean m_bIsIgnoreCacheException;
    private boolean m_bIsEnableSimulateGps;

    public void setLocationMode(LocationMode locationMode) {
        m_locationMode = locationMode;
    }

    public void setCoorType(String strCoorType) {
        m_strCoorType = strCoorType;
    }

    public void setScanSpan(int s32ScanSpan) {
        m_s32ScanSpan = s32ScanSpan;
    }

    public void setIsNeedAddress(boolean bIsNeedAddress) {
        m_bIsNeedAddress = bIsNeedAddress;
    }

    public void setOpenGps(boolean bIsOpenGps) {
        m_bIsOpenGps = bIsOpenGps;
    }

    public void setLocationNotify(boolean bIsLocationNotify) {
        m_bIsLocationNotify = bIsLocationNotify;
    }

    public void setIsNeedLocationDescribe(boolean bIsNeedLocationDescribe) {
        m_bIsNeedLocationDescribe = bIsNeedLocationDescribe;
    }

    public void setIsNeedLocationPoiList(boolean bIsNeedLocationPoiList) {
        m_bIsNeedLocationPoiList = bIsNeedLocationPoiList;
    }

    public void setIgnoreKillProcess(boolean bIsIgnoreKillProcess) {
        m_bIsIgnoreKillProcess = bIsIgnoreKillProcess;
    }

    public void SetIgnoreCacheException(boolean bIsIgnoreCacheException) {
        m_bIsIgnoreCacheException = bIsIgnoreCacheException;
    }

    public void setEnableSimulateGps(boolean bIsEnableSimulateGps) {
        m_bIsEnableSimulateGps = bIsEnableSimulateGps;
    }
}
