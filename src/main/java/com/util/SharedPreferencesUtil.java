/*
 * Reads and writes the app's settings, each under a fixed key in one private preferences file,
 * through typed getters and setters. Every call fetches the preferences from the application
 * context and goes through the small typed helpers. Writes use apply, so they return before the
 * data reaches disk, but later reads see the new value at once. Getters supply a default when a
 * key was never written, several of them from AppDefined, so a fresh install already has server
 * addresses and ports.
 */
package com.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.MaApplication;
import com.solverex.AppDefined;

/**
 * 配置保存工具: every setting lives in the one SharedPreferences file "config".
 */
public class SharedPreferencesUtil {
    /**
     * Renaming this file or any key below orphans the values already saved on devices, and those
     * settings fall back to their defaults.
     */
    private static final String FILE_NAME = "config";

    private static final String KEY_ACCOUNT = "Account";
    private static final String KEY_PASSWORD = "Password";
    private static final String KEY_AUTO_LOGIN = "AutoLogin";
    private static final String KEY_USER_TYPE = "UserType";
    private static final String KEY_USER_DB_ID = "UserDbId";
    private static final String KEY_MARK_MAIN = "MarkMain";
    private static final String KEY_MARK_SUB = "MarkSub";
    private static final String KEY_HAVE_P2P = "HaveP2p";
    /**
     * A prefix, not a full key: saveConnectionMode appends the device id, so device "A1" is stored
     * under ConnectionMode_A1.
     */
    private static final String KEY_CONNECTION_MODE = "ConnectionMode_";
    private static final String KEY_LOGIN_CUSTOM_ID = "LoginCustomId";
    private static final String KEY_PUSH_SWITCH = "PushSwitch";
    private static final String KEY_SERVER_ADDRESS = "ServerAddress";
    private static final String KEY_SERVER_PORT = "ServerPort";
    private static final String KEY_REGISTER_IP = "RegisterIp";
    private static final String KEY_REGISTER_PORT = "RegisterPort";
    private static final String KEY_PUSH_IP = "PushIp";
    private static final String KEY_PUSH_PORT = "PushPort";
    private static final String KEY_ACCESS_TOKEN = "AccessToken";
    private static final String KEY_ADVER_PATH = "AdverPath";
    private static final String KEY_WEATHER_PATH = "WeatherPath";
    private static final String KEY_AREA_ID = "AreaId";
    private static final String KEY_MAIN_LIST_VIEW_SELECT = "MainListViewSelect";
    private static final String KEY_JURISDICTION = "Jurisdiction";
    private static final String KEY_SHOW_AD = "ShowAd";
    private static final String KEY_WRISTBAND_MAC = "WristbandMac";
    private static final String KEY_UPDATE_SHARE = "UpdateShareNotification";
    private static final String KEY_UPDATE_OTHERS_SHARE = "UpdateOthersShareNotification";
    private static final String KEY_HUAWEI_PUSH_CONNECT = "HuaweiPushConnect";
    private static final String KEY_HUAWEI_PUSH_EN = "HuaweiPushEn";
    private static final String KEY_HUAWEI_PUSH_STATE_OK = "HuaweiPushStateOk";
    private static final String KEY_PUSH_TOKEN_XG = "PushTokenXinGe";
    private static final String KEY_SERVER_VERSION = "ServerVersion";
    private static final String KEY_DEVICE_UUID = "DeviceUuid";

    /**
     * Not cached. Each call asks the context, which returns the same instance for the same file
     * name within a process.
     */
    private static SharedPreferences getSp() {
        return MaApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(String strKey, String strDef) {
        // The default is used only when the key is absent. A key saved with another type makes the
        // getter throw ClassCastException instead of returning the default.
        return getSp().getString(strKey, strDef);
    }

    private static void putString(String strKey, String strValue) {
        // apply queues the disk write and returns at once. The value is visible to later reads
        // right away, but a process crash before the write may lose it.
        getSp().edit().putString(strKey, strValue).apply();
    }

    private static int getInt(String strKey, int s32Def) {
        return getSp().getInt(strKey, s32Def);
    }

    private static void putInt(String strKey, int s32Value) {
        getSp().edit().putInt(strKey, s32Value).apply();
    }

    private static boolean getBoolean(String strKey, boolean bDef) {
        return getSp().getBoolean(strKey, bDef);
    }

    private static void putBoolean(String strKey, boolean bValue) {
        getSp().edit().putBoolean(strKey, bValue).apply();
    }

    public static String getAccount() {
        return getString(KEY_ACCOUNT, "");
    }

    /**
     * A null account removes the key, so the next getAccount returns "".
     */
    public static void saveAccount(String strAccount) {
        putString(KEY_ACCOUNT, strAccount);
    }

    public static String getPassword() {
        return getString(KEY_PASSWORD, "");
    }

    public static void savePassword(String strPassword) {
        putString(KEY_PASSWORD, strPassword);
    }

    public static boolean isAutoLogin() {
        return getBoolean(KEY_AUTO_LOGIN, false);
    }

    public static void saveAutoLogin(boolean bIsAutoLogin) {
        putBoolean(KEY_AUTO_LOGIN, bIsAutoLogin);
    }

    public static int getUserType() {
        // A fresh install reads user type 1, not 0.
        return getInt(KEY_USER_TYPE, 1);
    }

    public static void saveUserType(int s32UserType) {
        putInt(KEY_USER_TYPE, s32UserType);
    }

    public static int getUserDbId() {
        return getInt(KEY_USER_DB_ID, 0);
    }

    public static int getMarkMain() {
        return getInt(KEY_MARK_MAIN, 0);
    }

    public static int getMarkSub() {
        // MarkSub defaults to 1 while MarkMain defaults to 0.
        return getInt(KEY_MARK_SUB, 1);
    }

    public static boolean isHaveP2p() {
        return getBoolean(KEY_HAVE_P2P, false);
    }

    // 每个设备的连接方式
    public static void saveConnectionMode(String strDevId, int s32Mode) {
        // One key per device, so the file holds one entry for each device id ever saved.
        putInt(KEY_CONNECTION_MODE + strDevId, s32Mode);
    }

    public static int getLoginCustomId() {
        // Falls back to AppDefined.LOGIN_CUSTOM_ID until another id is saved.
        return getInt(KEY_LOGIN_CUSTOM_ID, AppDefined.LOGIN_CUSTOM_ID);
    }

    public static boolean isPushSwitch() {
        return getBoolean(KEY_PUSH_SWITCH, true);
    }

    public static void savePushSwitch(boolean bIsPushSwitch) {
        putBoolean(KEY_PUSH_SWITCH, bIsPushSwitch);
    }

    // 应用服务器
    public static String getServerAddress() {
        // Defaults to the first entry of the AppDefined address list, and getServerPort likewise
        // to the first port. AppServerManager overwrites both with the register server's answer.
        return getString(KEY_SERVER_ADDRESS, AppDefined.LOGIN_ADDRESS[0]);
    }

    public static void saveServerAddress(String strAddress) {
        putString(KEY_SERVER_ADDRESS, strAddress);
    }

    public static int getServerPort() {
        return getInt(KEY_SERVER_PORT, AppDefined.LOGIN_PORT[0]);
    }

    public static void saveServerPort(int s32Port) {
        putInt(KEY_SERVER_PORT, s32Port);
    }

    // 注册服务器
    public static String getRegisterIp() {
        // AppServerManager reads this address and the port below to reach the register server, so
        // a newly saved value takes effect on its next request.
        return getString(KEY_REGISTER_IP, AppDefined.REGISTER_SERVER_IP);
    }

    public static void saveRegisterIp(String strIp) {
        putString(KEY_REGISTER_IP, strIp);
    }

    public static int getRegisterPort() {
        return getInt(KEY_REGISTER_PORT, AppDefined.REGISTER_SERVER_PORT);
    }

    public static void saveRegisterPort(int s32Port) {
        putInt(KEY_REGISTER_PORT, s32Port);
    }

    // 推送服务器
    public static String getPushIp() {
        // The push server address and port use AppDefined values until others are saved.
        return getString(KEY_PUSH_IP, AppDefined.PUSH_SERVER_IP);
    }

    public static void savePushIp(String strIp) {
        putString(KEY_PUSH_IP, strIp);
    }

    public static int getPushPort() {
        return getInt(KEY_PUSH_PORT, AppDefined.PUSH_SERVER_PORT);
    }

    public static void savePushPort(int s32Port) {
        putInt(KEY_PUSH_PORT, s32Port);
    }

    public static String getAccessToken() {
        // Empty until AppServerManager saves a token. An empty string, not null, means no token.
        return getString(KEY_ACCESS_TOKEN, "");
    }

    public static void saveAccessToken(String strToken) {
        putString(KEY_ACCESS_TOKEN, strToken);
    }

    // 广告服务地址
    public static String getAdverPath() {
        return getString(KEY_ADVER_PATH, "");
    }

    public static void saveAdverPath(String strPath) {
        putString(KEY_ADVER_PATH, strPath);
    }

    // 地址解析和天气服务地址
    public static String getWeatherPath() {
        return getString(KEY_WEATHER_PATH, "");
    }

    public static void saveWeatherPath(String strPath) {
        putString(KEY_WEATHER_PATH, strPath);
    }

    public static int getAreaId() {
        return getInt(KEY_AREA_ID, 0);
    }

    public static void saveAreaId(int s32AreaId) {
        putInt(KEY_AREA_ID, s32AreaId);
    }

    public static void saveMainListViewSelect(int s32Select) {
        putInt(KEY_MAIN_LIST_VIEW_SELECT, s32Select);
    }

    // 权限字符串
    public static String getJurisdictionData() {
        // JurisdictionUtil reads this as one '0'/'1' flag per right, so the empty default grants
        // no right.
        return getString(KEY_JURISDICTION, "");
    }

    public static void saveJurisdictionData(String strJurisdiction) {
        putString(KEY_JURISDICTION, strJurisdiction);
    }

    public static boolean isShowAd() {
        // Ads show unless this setting has been stored as false.
        return getBoolean(KEY_SHOW_AD, true);
    }

    // 手环MAC
    public static String getWristbandMac() {
        // An empty string means no wristband has been saved.
        return getString(KEY_WRISTBAND_MAC, "");
    }

    public static void saveWristbandMac(String strMac) {
        putString(KEY_WRISTBAND_MAC, strMac);
    }

    public static boolean isUpdateShareNotification() {
        // Both share-notification flags start as false and are set independently.
        return getBoolean(KEY_UPDATE_SHARE, false);
    }

    public static void saveUpdateShareNotification(boolean bIsUpdate) {
        putBoolean(KEY_UPDATE_SHARE, bIsUpdate);
    }

    public static boolean isUpdateOthersShareNotification() {
        return getBoolean(KEY_UPDATE_OTHERS_SHARE, false);
    }

    public static void saveUpdateOthersShareNotification(boolean bIsUpdate) {
        putBoolean(KEY_UPDATE_OTHERS_SHARE, bIsUpdate);
    }

    public static void saveHuaweiPushConnect(boolean bIsOk) {
        putBoolean(KEY_HUAWEI_PUSH_CONNECT, bIsOk);
    }

    public static void saveHuaweiPushEn(boolean bIsOk) {
        putBoolean(KEY_HUAWEI_PUSH_EN, bIsOk);
    }

    public static void saveHuaweiPushStateOk(boolean bIsOk) {
        putBoolean(KEY_HUAWEI_PUSH_STATE_OK, bIsOk);
    }

    // 信鸽推送token
    public static String getPushTokenXinGe() {
        // AppUtil.getPushToken returns this value.
        return getString(KEY_PUSH_TOKEN_XG, "");
    }

    public static void savePushTokenXinGe(String strToken) {
        putString(KEY_PUSH_TOKEN_XG, strToken);
    }

    public static int getServerVersion() {
        return getInt(KEY_SERVER_VERSION, 0);
    }

    public static void saveServerVersion(int s32Version) {
        putInt(KEY_SERVER_VERSION, s32Version);
    }

    // 本安装的UUID, only DeviceUuidFactory uses it
    static String getDeviceUuid() {
        return getString(KEY_DEVICE_UUID, "");
    }

    /**
     * commit blocks the calling thread until the write finishes, unlike apply in the other
     * setters.
     */
    static void saveDeviceUuid(String strUuid) {
        // commit, so the id is on disk before anyone sends it
        getSp().edit().putString(KEY_DEVICE_UUID, strUuid).commit();
    }
}
