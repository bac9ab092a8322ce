/*
 * Turns pushed alarm and status messages into toasts, sounds, alarm screens and in-app broadcasts,
 * and holds app-wide state that screens share through static getters and setters. onCreate starts
 * the push, map, WebRTC context and BLE client libraries and registers a single receiver, but only
 * in the main process. That receiver passes alarm intents to processNotifyMainThread, which parses
 * either an XML label map or a JSON string and acts by info type. Device and area lists are loaded
 * from MaDataBase on first read and kept in static fields until a setter replaces them. m_dataBase
 * is likewise created by whichever method needs it first.
 */
package com;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.activity.defense.MaDeviceAlarmDialogActivity;
import com.baidu.mapapi.SDKInitializer;
import com.crrepa.ble.CRPBleClient;
import com.database.MaDataBase;
import com.huawei.android.hms.agent.HMSAgent;
import com.ndk.manage.NetManage;
import com.ndk.manage.NetProcess;
import com.ndk.manage.TaskDispatcher;
import com.solverex.R;
import com.tech.struct.StructDocument;
import com.tech.struct.StructTask;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.xml.XmlDevice;
import com.util.AlarmUtil;
import com.util.AppServerManager;
import com.util.AppUtil;
import com.util.DeviceUtil;
import com.util.DeviceUuidFactory;
import com.util.JurisdictionUtil;
import com.util.PushUtil;
import com.util.SharedPreferencesUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.webrtc.ContextUtils;

public class MaApplication extends MultiDexApplication {
    /**
     * Set once in onCreate from getApplicationContext. getContext and getAppPackageName return or
     * use it, so calling them before onCreate has run gives null or fails.
     */
    private static Context m_context;
    private static List<HashMap<String, Object>> m_listMapMainDev;          //主设备列表
    private static List<HashMap<String, Object>> m_listMapSubDev;           //子设备列表
    private static List<HashMap<String, Object>> m_listMapMainArea;          //主区域列表
    private static List<HashMap<String, Object>> m_listMapSubArea;           //子区域列表
    /**
     * The host and video device lists are never filled from the database here. They stay empty
     * until setHostDevList or setVideoDevList supplies a list.
     */
    private static List<HashMap<String, Object>> m_listMapHostDev;
    private static List<HashMap<String, Object>> m_listMapVideoDev;
    private static boolean m_bIsShowUpdateDialog = false;
    /**
     * Written by setIsAppForeground and cleared when the screen turns off. While it is true, alarm
     * pushes skip the status-bar notification.
     */
    private static boolean m_bIsAppOnForeground = false;
    private static int m_s32MainActivityListViewPosition;
    private static String m_strAlarmDevId;
    private static String m_strShareAccount;
    private static boolean m_bIsGoToAlarmDevActivity = false;
    /**
     * Reset to false on both screen on and screen off, so whatever setIsLoadWeather stored is
     * dropped at any screen change.
     */
    private static boolean m_bIsLoadWeather = false;
    private static boolean m_bIsUpdateAreaDevList = false;
    private static boolean m_bIsUpdateShareAccount = false;
    private static MaDataBase m_dataBase;
    private static long m_s64AddDevType;
    private static int m_s32AddDevFeaturesType;
    /**
     * When false, alarms still post notifications and arm or disarm toasts, but no alarm sound,
     * dialog or video screen is started. It is changed only through setIsShowAlarmDialog.
     */
    private static  boolean m_bIsShowAlarmDialog = true;
    /*手环*/
    private static CRPBleClient m_bleClient;
    private static String m_strCtrlDevId;
    private static String m_strSelectHostDevId;
    private static String m_strSelectVideoDevId;
    /**
     * Time in milliseconds of the last alarm sound or screen. It is an instance field that starts
     * at 0, so the first alarm after start always passes the 20 s check.
     */
    private long m_s64AlarmDialogShowTime;
    /**
     * Created by the first playSound call. That call only loads clips, and its own sound is played
     * later by the load listener.
     */
    private SoundPool m_soundPool;

    /**
     * 提示消息处理
     */
    private static Handler m_handler = new Handler(new Handler.Callback() {
        @SuppressLint("StaticFieldLeak")
        @Override
        public boolean handleMessage(Message msg) {
            // The callback returns false in every case, so the Handler's own handleMessage still
            // runs after it.
            switch (msg.what) {
                case NetManage.MSG_XML_REPLY:
                    StructDocument stDocument = (StructDocument) msg.obj;
                    Document objDocument = stDocument.getDocument();
                    String[] arrayLabels = stDocument.getArrayLabels();
                    // The last entry of the label array decides the branch. Only "Pos" is checked,
                    // and any other last label falls through to break.
                    String strRetLabel = arrayLabels[arrayLabels.length - 1];

                    if ("Pos".equals(strRetLabel)) {
                        if (XmlDevice.parseReqIsSuccess(objDocument, arrayLabels)) {


                        }
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * 当应用在前台,来推送时弹出提示,其它情况弹出提示到状态栏
     */
    private BroadcastReceiver m_broadcastReceiverNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Alarm intents are ignored while SharedPreferencesUtil.isAutoLogin() is false, so
            // they never reach processNotifyMainThread then.
            String strAction = intent.getAction();
            if ("ACTION_ALARM_XML".equals(strAction) || "ACTION_ALARM_JSON".equals(strAction)) {
                if (SharedPreferencesUtil.isAutoLogin()) {
                    processNotifyMainThread(intent, strAction);
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(strAction)) {
                m_bIsLoadWeather = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(strAction)) {
                // When the screen turns off, the app is marked as background and NetProcess is
                // destroyed. The foreground check keeps a second SCREEN_OFF from destroying it
                // again before setIsAppForeground(true) is called.
                m_bIsLoadWeather = false;
                if (m_bIsAppOnForeground) {
                    m_bIsAppOnForeground = false;
                    NetProcess.destroy();
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(strAction)) {
                // On a connectivity change, server info for the login custom id is registered
                // again, but only when an active network of mobile or Wi-Fi type exists. No active
                // network, or any other type, does nothing.
                if (SharedPreferencesUtil.isAutoLogin()) {
                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    if (connMgr != null) {
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        if (networkInfo != null) {
                            switch (networkInfo.getType()) {
                                case ConnectivityManager.TYPE_MOBILE:
                                case ConnectivityManager.TYPE_WIFI:
                                    AppServerManager.getInstance().regServerInfo(SharedPreferencesUtil.getLoginCustomId());
                                    break;
                            }
                        }
                    }
                }
            } else if ("ACTION_TOKEN_REFRESH".equals(strAction)) {
                // A token refresh repeats the PushEnable request with whatever
                // AppUtil.getPushToken returns at that moment, and only while auto-login is on.
                if (SharedPreferencesUtil.isAutoLogin()) {
                    reqPushEnable();
                }
            }
        }
    };

    /**
     * App最先调用的接口
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The application context is stored first because getAppPackageName, on the next line,
        // reads m_context.
        m_context = getApplicationContext();
        LogUtil.setCustomTagPrefix(getAppPackageName());

        // Libraries and the receiver are set up only in the main process. In other processes of
        // the app m_bleClient stays null and no alarm broadcasts are handled.
        if (AppUtil.isMainProcess()) {
            //初始化华为HMS
            if (AppUtil.isEmuiSystem()) {
                HMSAgent.init(this);
            }
            //初始化推送
            PushUtil.initPush(m_context);
            ContextUtils.initialize(m_context);
            SDKInitializer.initialize(m_context);//初始化百度地图
            m_bleClient = CRPBleClient.create(m_context);
            registerBroadcastReceiver();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // HMSAgent is destroyed under the same EMUI and main-process conditions that onCreate used
        // to initialise it.
        if (AppUtil.isEmuiSystem() && AppUtil.isMainProcess()) {
            HMSAgent.destroy();
        }
    }

    /**
     * 注册广播
     */
    private void registerBroadcastReceiver() {
        // Called once from onCreate. The receiver is never unregistered in this class, so it stays
        // registered for the life of the process.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_ALARM_XML");
        intentFilter.addAction("ACTION_ALARM_JSON");
        intentFilter.addAction("ACTION_TOKEN_REFRESH");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From API 33 the receiver is not exported: the alarm actions then come only from this
        // app, and the screen and network actions from the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(m_broadcastReceiverNotice, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_broadcastReceiverNotice, intentFilter);
        }
    }

    /**
     * 请求是否接收PUSH
     */
    public static void reqPushEnable() {
        // Each value is wrapped by an XmlDevice setter: the local push switch, the device UUID,
        // the current push token and the account. The request is then queued on TaskDispatcher as
        // Pat/PushEnable rather than sent directly.
        HashMap<String, String> mapLabel = new HashMap<>();
        mapLabel.put("PushEn", XmlDevice.setBolValue(SharedPreferencesUtil.isPushSwitch()));
        mapLabel.put("IdentityId", XmlDevice.setStrValue(DeviceUuidFactory.getDeviceUuid()));
        mapLabel.put("Uuid", XmlDevice.setStrValue(AppUtil.getPushToken()));
        mapLabel.put("RegType", XmlDevice.setStrValue("android"));
        mapLabel.put("Account", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));

        StructTask stTask = new StructTask();
        stTask.setCmd(2);
        stTask.setSecondLabel("Pat");
        stTask.setThirdLabel("PushEnable");
        stTask.setMapLabel(mapLabel);
        stTask.setResId(R.array.P2p);
        stTask.setTapDef(4097);
        TaskDispatcher.getInstance().addTask(stTask);
    }

    /**
     * 处理需要到主线程进行的操作
     *
     * @param intent    推送广播
     * @param strAction 广播动作
     */
    private void processNotifyMainThread(Intent intent, String strAction) {
        // The defaults let the final block work when a branch sets nothing. Channels stay -1,
        // which fails both video checks, and bIsAlarm stays false, which skips the whole alarm
        // block at the end.
        String strAlarmName = "";
        String strZoneName = "";
        String strDevId = "";
        // The raw payload. The XML path reparses it only for info type 3 and hands it to the video
        // screen, while the JSON path parses it as a JSONObject.
        String data = intent.getStringExtra("IT_ALARM_INFO");
        String strAlias = "";
        String strSubDevName = "";
        String strAlarmEvent = "";
        String strRelateIpcId = "";
        int s32Area = 0;
        int s32RelateIpcCh = -1;
        int s32Channel = -1;
        boolean bIsAlarm = false;
        HashMap<String, String> mapLabel = null;

        if ("ACTION_ALARM_XML".equals(strAction)) {
            // XML pushes arrive with their labels already in a map. If the map is missing the
            // method returns at once, before even the alarm block below.
            mapLabel = (HashMap<String, String>) intent.getSerializableExtra("IT_HMDATA");
            if (mapLabel == null) {
                return;
            }

            if (m_dataBase == null) {
                m_dataBase = new MaDataBase();
            }

            // InfoType picks the branch. Type 1 is the only XML type that sets bIsAlarm; the
            // others act at once and break.
            int s32InfoType = XmlDevice.getS32Value(mapLabel.get("InfoType"));
            switch (s32InfoType) {
                // Alarm report. The zone name wins over the sub-device name: ZoneName "Door" with
                // SubDevName "S1" gives "Door", and an empty ZoneName gives "S1".
                case 1: {
                    strDevId = XmlDevice.getStrResult(mapLabel.get("DevId"));
                    strAlias = XmlDevice.getStrResult(mapLabel.get("Alias"));
                    strAlarmEvent = XmlDevice.getStrResult(mapLabel.get("AlarmEvent"));
                    strRelateIpcId = XmlDevice.getStrResult(mapLabel.get("RelateIpc"));
                    s32RelateIpcCh = XmlDevice.getS32Value(mapLabel.get("RelateChannel"));
                    s32Channel = XmlDevice.getS32Value(mapLabel.get("Channel"));
                    strZoneName = XmlDevice.getStrResult(mapLabel.get("ZoneName"));
                    if (TextUtils.isEmpty(strZoneName)) {
                        strSubDevName = XmlDevice.getStrResult(mapLabel.get("SubDevName"));
                    } else {
                        strSubDevName = strZoneName;
                    }
                    s32Area = XmlDevice.getS32Value(mapLabel.get("Area"));

                    strAlarmName = AlarmUtil.getAlarmString(strAlarmEvent);
                    bIsAlarm = true;
                    break;
                }
                // Online state. For an owned device this shows the alias plus online or offline
                // (State 0 means offline), stores the state and broadcasts it. A device known only
                // as shared just raises the share-notification flag and broadcasts share type 4.
                case 2: {
                    strDevId = XmlDevice.getStrResult(mapLabel.get("DevId"));
                    if (m_dataBase.isExistDevId(strDevId)) {
                        int s32AlarmState = XmlDevice.getS32Value(mapLabel.get("AlarmState"));
                        long s64DevType = XmlDevice.getS64Value(mapLabel.get("DevType"));
                        int s32State = XmlDevice.getS32Value(mapLabel.get("State"));

                        strAlias = XmlDevice.getStrResult(mapLabel.get("Alias"));
                        if (TextUtils.isEmpty(strAlias)) {
                            // An empty alias falls back to the device id, so the toast never
                            // starts with a blank name.
                            strAlias = strDevId;
                        }

                        StringBuilder sb = new StringBuilder();
                        sb.append(strAlias);
                        sb.append("  ");
                        sb.append(getString(s32State == 0 ? R.string.all_dev_offline : R.string.all_dev_online));

                        ToastUtil.showTips(sb.toString());

                        DeviceUtil.updateState(strDevId, s32AlarmState, s32State, s64DevType);
                        sendBroadcast(strDevId, s32AlarmState, s64DevType);
                    } else if (m_dataBase.isExistShareDevId(strDevId)) {
                        SharedPreferencesUtil.saveUpdateOthersShareNotification(true);
                        sendShareNotificationBroadcast(4);
                    }
                    break;
                }
                // Area arming report. The Ln list is read from the raw payload and the highest
                // AreaStatus is kept: areas with statuses 1, 3 and 2 give 3.
                case 3: {
                    strDevId = XmlDevice.getStrResult(mapLabel.get("DevId"));
                    if (m_dataBase.isExistDevId(strDevId)) {
                        Document doc = XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(data.getBytes()));
                        String[] labels = XmlDevice.getXmlLabel(doc);
                        List<HashMap<String, Object>> listLn;
                        try {
                            listLn = (List<HashMap<String, Object>>) XmlDevice.parseLnList(doc, labels).get("Ln");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A parse failure leaves the switch here, so no toast, sound or state
                            // change happens for this push.
                            break;
                        }
                        int s32AlarmStatus = 0;
                        for (HashMap<String, Object> map : listLn) {
                            int s32AreaStatus = XmlDevice.getS32Value((String) (map.get("AreaStatus")));
                            if (s32AreaStatus > s32AlarmStatus) {
                                s32AlarmStatus = s32AreaStatus;
                                // The alias comes from the push map each time the maximum rises,
                                // so it stays empty only when no area has a positive status.
                                strAlias = XmlDevice.getStrResult(mapLabel.get("Alias"));
                            }
                        }
                        // The status must be non-zero and differ from the stored one. A repeated
                        // push with the same status therefore gives no toast, sound or broadcast.
                        if (s32AlarmStatus != 0 && s32AlarmStatus != m_dataBase.getDevAlarmStatus(strDevId)) {
                            if (TextUtils.isEmpty(strAlias)) {
                                strAlias = strDevId;
                            }
                            StringBuilder sb = new StringBuilder();
                            sb.append(strAlias);
                            sb.append("  ");

                            switch (s32AlarmStatus) {
                                case 1: {
                                    sb.append(getString(R.string.all_system_disarm));
                                    ToastUtil.showTips(sb.toString());
                                    break;
                                }
                                case 3: {
                                    sb.append(getString(R.string.all_system_arm));
                                    ToastUtil.showTips(sb.toString());
                                    break;
                                }
                                case 2: {
                                    sb.append(getString(R.string.all_system_stay));
                                    ToastUtil.showTips(sb.toString());
                                    break;
                                }
                                default:
                                    break;
                            }
                            // The value passed is 1, 2 or 3, and playSound maps all three to
                            // sample 8.
                            playSound(s32AlarmStatus);
                            DeviceUtil.updateAlarmState(strDevId, s32AlarmStatus);
                            sendBroadcast(strDevId, s32AlarmStatus, 0);
                        }
                    } else if (m_dataBase.isExistShareDevId(strDevId)) {
                        SharedPreferencesUtil.saveUpdateOthersShareNotification(true);
                        sendShareNotificationBroadcast(4);
                    }
                    break;
                }
                // A location request only triggers sendLocation; no device lookup is done.
                case 4: {
                    sendLocation();
                    break;
                }
                case 6: {
                    // The device id is the last 8 characters of the second piece of DevId split on
                    // "-": "x-12345678ABCDEFGH" gives "ABCDEFGH". That piece must have at least 8
                    // characters for substring, and the full DevId is passed on as the door id.
                    String strDoorId = XmlDevice.getStrResult(mapLabel.get("DevId"));
                    String[] doorDevId = strDoorId.split("-");
                    if (doorDevId != null && doorDevId.length > 1) {
                        strDevId = doorDevId[1];
                        int s32Length = strDevId.length();
                        strDevId = strDevId.substring(s32Length - 8, s32Length);
                        PushUtil.showRequestOpenDoorActivity(strDevId, strDoorId);
                        playSound(8);
                    }
                    break;
                }
                case 7: {
                    // Privacy changes apply only when jurisdiction code 74 passes and the device
                    // is owned. The broadcast carries -1 as alarm status and 0 as device type.
                    if (JurisdictionUtil.checkJurisdictionCode(74)) {
                        strDevId = XmlDevice.getStrResult(mapLabel.get("DevId"));
                        if (m_dataBase.isExistDevId(strDevId)) {
                            int s32Privacy = XmlDevice.getS32Value(mapLabel.get("Privacy"));
                            DeviceUtil.updatePrivacy(strDevId, s32Privacy);
                            sendBroadcast(strDevId, -1, 0);
                        }
                    }
                    break;
                }
                case 8: {
                    String strIdentityIdGet = XmlDevice.getStrValue(mapLabel.get("IdentityId"));
                    String strIdentityId = DeviceUuidFactory.getDeviceUuid();

                    //过滤此手机发起的分享通知
                    if (!TextUtils.isEmpty(strIdentityId) && strIdentityId.equals(strIdentityIdGet)) {
                        break;
                    }
                    // Both share flags are set before the broadcast, which carries ShareAction as
                    // its notification type.
                    SharedPreferencesUtil.saveUpdateShareNotification(true);
                    SharedPreferencesUtil.saveUpdateOthersShareNotification(true);

                    int s32ShareAction = XmlDevice.getS32Value(mapLabel.get("ShareAction"));
                    sendShareNotificationBroadcast(s32ShareAction);
                    break;
                }
                case 9: {
                    // Network-type change for an owned device. The stored state is updated and a
                    // broadcast is sent with status -1 and the pushed device type.
                    strDevId = XmlDevice.getStrResult(mapLabel.get("DevId"));
                    if (m_dataBase.isExistDevId(strDevId)) {
                        long s64DevType = XmlDevice.getS64Value(mapLabel.get("DevType"));
                        int s32NetType = XmlDevice.getS32Value(mapLabel.get("NetType"));
                        DeviceUtil.updateState(strDevId, s64DevType, s32NetType);
                        sendBroadcast(strDevId, -1, s64DevType);
                    }
                    break;
                }
                case 10: {
                    // Sets the area and device list update flag and broadcasts
                    // ACTION_UPDATE_MAIN_DEV_LIST without reading any label.
                    setIsUpdateAreaDevList(true);
                    sendBroadcast(new Intent("ACTION_UPDATE_MAIN_DEV_LIST"));
                    break;
                }

            }
        } else if ("ACTION_ALARM_JSON".equals(strAction)) {
            // An object with "id" is an alarm and one with "Action" is a state command. A missing
            // key or bad text throws and is only printed, which leaves bIsAlarm false.
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (!jsonObject.isNull("id")) {
                    if (m_dataBase == null) {
                        m_dataBase = new MaDataBase();
                    }
                    strAlarmEvent = jsonObject.getString("s");
                    strDevId = jsonObject.getString("id");
                    strRelateIpcId = jsonObject.getString("vid");
                    s32RelateIpcCh = jsonObject.getInt("c");

                    if (!jsonObject.isNull("n")) {
                        strSubDevName = jsonObject.getString("n");
                    }
                    // JSON alarms carry no area, so 1 is used. Arm and disarm events then take the
                    // non-area path of operatingAlarmStatusPush, and the alias comes from the
                    // database.
                    s32Area = 1;
                    strAlias = m_dataBase.getDevAlias(strDevId);

                    strAlarmName = AlarmUtil.getAlarmString(strAlarmEvent);
                    bIsAlarm = true;

                } else if (!jsonObject.isNull("Action")) {
                    strDevId = jsonObject.getString("Id");
                    JSONObject jsonAction = jsonObject.getJSONObject("Action");
                    int s32Cmd = jsonAction.getInt("Cmd");
                    JSONArray jsonLn = null;
                    // Only Cmd 1 is handled. Its status is S from the first entry of L.
                    if (s32Cmd == 1) {
                        jsonLn = jsonAction.getJSONArray("L");
                        JSONObject jsonL0 = (JSONObject) jsonLn.get(0);
                        int s32DevStatus = jsonL0.getInt("S");
                        DeviceUtil.updateAlarmState(strDevId, s32DevStatus);
                        sendBroadcast(strDevId, s32DevStatus, 0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Still needed here because the JSON "Action" path can reach this point before m_dataBase
        // was created.
        if (m_dataBase == null) {
            m_dataBase = new MaDataBase();
        }

        // The alarm block runs only for pushes parsed as alarms whose device is either owned or
        // shared; all other pushes end here.
        if (bIsAlarm && (m_dataBase.isExistDevId(strDevId) || m_dataBase.isExistShareDevId(strDevId))) {
            if (TextUtils.isEmpty(strAlias)) {
                strAlias = strDevId;
            }
            // The status-bar notification needs the push switch on and the app in the background.
            if (SharedPreferencesUtil.isPushSwitch() && !m_bIsAppOnForeground) {
                PushUtil.showPushNotification(strDevId, strAlias, strAlarmName, strSubDevName);
            }

            // Events 1401, 3401 and 3441 are reported as status 1 (disarm), 3 (arm) and 2 (stay).
            // They go through operatingAlarmStatusPush, not the alarm sound and dialog path.
            if (strAlarmEvent.equals("1401")) {
                operatingAlarmStatusPush(strDevId, s32Area, strAlias, 1, getString(R.string.all_system_disarm));
            } else if (strAlarmEvent.equals("3401")) {
                operatingAlarmStatusPush(strDevId, s32Area, strAlias, 3, getString(R.string.all_system_arm));
            } else if (strAlarmEvent.equals("3441")) {
                operatingAlarmStatusPush(strDevId, s32Area, strAlias, 2, getString(R.string.all_system_stay));
            } else {

				// Within 20 s of the last alarm screen no sound or screen follows; the share update
				// below still runs
				if(m_bIsShowAlarmDialog  && SharedPreferencesUtil.isPushSwitch()
						&& System.currentTimeMillis() - getAlarmDialogShowTime() >= 20000) {
					// The time is saved before the sound and screen are chosen, so both the video
					// screen and the dialog open a new window. Shown at 100000 ms, an alarm at
					// 115000 ms is skipped and one at 121000 ms passes.
					saveAlarmDialogShowTime(System.currentTimeMillis());
					if (strAlarmEvent.equals("1601") || strAlarmEvent.equals("1602")) {
						playSound(11);

					} else if (strAlarmEvent.equals("1100") || strAlarmEvent.equals("1101") || strAlarmEvent.equals("1110") || strAlarmEvent.equals("1113")
							|| strAlarmEvent.equals("1120") || strAlarmEvent.equals("1121") || strAlarmEvent.equals("1131") || strAlarmEvent.equals("1132")
							|| strAlarmEvent.equals("1133") || strAlarmEvent.equals("1134") || strAlarmEvent.equals("1137") || strAlarmEvent.equals("1151")
							|| strAlarmEvent.equals("1154")) {
						playSound(8);
					} else {
						playSound(0);
					}

					// The video screen opens in two cases: with no related camera, the device
					// itself is not a panel and its channel is not -1 and below 33; with a related
					// camera, that camera is owned, is not a panel and its channel is not -1 and
					// below 33. Otherwise the plain dialog is shown.
					long s64DevType = m_dataBase.getDevType(strDevId);
					if ((TextUtils.isEmpty(strRelateIpcId) && !DeviceUtil.checkIsPanel(s64DevType) && s32Channel != -1 && s32Channel < 33) ||
							(!TextUtils.isEmpty(strRelateIpcId) && m_dataBase.isExistDevId(strRelateIpcId) && !DeviceUtil.checkIsPanel(m_dataBase.getDevType(strRelateIpcId)) && s32RelateIpcCh != -1 && s32RelateIpcCh < 33)) {
						PushUtil.showAlarmVideoActivity(strDevId, strRelateIpcId, strAction, data, mapLabel);
					} else {
						showAlarmDialog(strDevId, strAlias, strAlarmName, strSubDevName);
					}
				}
            }

            // An alarm from a shared device also raises the share-notification flag and broadcasts
            // share type 4, whether or not a sound or screen followed.
            if (m_dataBase.isExistShareDevId(strDevId)) {
                SharedPreferencesUtil.saveUpdateOthersShareNotification(true);
                sendShareNotificationBroadcast(4);
            }
        }
    }

    /**
     * 操作布防状态推送
     *
     * @param strDevId     设备id
     * @param s32Area      由哪个区域触发的
     * @param strAlias     设备别名
     * @param s32AlarmType 报警类型
     */
    private void operatingAlarmStatusPush(String strDevId, int s32Area, String strAlias, int s32AlarmType, String strAlarmName) {
        // An area above 1 always gives an area toast only. For area 0 or 1, a status that differs
        // from the stored one gives toast, sound, state update and broadcast. Example: stored 3
        // and new 1 gives a full update; stored 1 and new 1 falls back to an area toast.
        if (s32Area > 1) {
            updateArea(strDevId, s32Area, strAlias, strAlarmName);
        } else {
            if (m_dataBase == null) {
                m_dataBase = new MaDataBase();
            }

            if (m_dataBase.getDevAlarmStatus(strDevId) != s32AlarmType) {
                ToastUtil.showTips(strAlias + "   " + strAlarmName);
                playSound(s32AlarmType);
                DeviceUtil.updateAlarmState(strDevId, s32AlarmType);
                sendBroadcast(strDevId, s32AlarmType, 0);
            } else {
                updateArea(strDevId, s32Area, strAlias, strAlarmName);
            }
        }
    }

    /**
     * 更新区域
     *
     * @param strDevId  主设备id
     * @param s32Area   哪个区域
     * @param strAlias  设备别名
     * @param strAction 动作
     */
    private void updateArea(String strDevId, int s32Area, String strAlias, String strAction) {
        // Shows the area toast, then broadcasts ACTION_UPDATE_AREA with the device id. No stored
        // alarm state is changed here.
        ToastUtil.showTips(getAreaAlarmString(s32Area, strAlias, strAction));//显示区域提示
        Intent intent = new Intent("ACTION_UPDATE_AREA");
        intent.putExtra("IT_DEV_ID", strDevId);
        sendBroadcast(intent);//刷新设备主界面区域状态
    }

    /**
     * 获取区域警告语
     *
     * @param s32Area     区域
     * @param strDevAlias 设备别名
     * @param strAction   动作
     * @return 警告语
     */
    private String getAreaAlarmString(int s32Area, String strDevAlias, String strAction) {
        // Alias "Hall", area 3 and action "Armed" give "Hall", a line break, then the setting_area
        // text followed by "3:  Armed".
        StringBuilder sb = new StringBuilder();
        sb.append(strDevAlias).append("\n");
        sb.append(getString(R.string.setting_area)).append(s32Area).append(":  ");
        sb.append(strAction);
        return sb.toString();
    }

    /**
     * 发送位置
     */
    private void sendLocation() {
        // The Pat/Pos request goes out with empty coordinates, height 0 and For 1. It is sent
        // straight through NetManage.reqTap, not through the TaskDispatcher queue that
        // reqPushEnable uses.
        HashMap<String, String> hmData = new HashMap<>();
        hmData.put("Account", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        hmData.put("IdentityId", XmlDevice.setStrValue(DeviceUuidFactory.getDeviceUuid()));
        hmData.put("UserDbId", XmlDevice.setS32Value(SharedPreferencesUtil.getUserDbId()));
        hmData.put("Longitude", XmlDevice.setStrValue(""));
        hmData.put("Latitude", XmlDevice.setStrValue(""));
        hmData.put("Height", XmlDevice.setS32Value(0));
        hmData.put("For", XmlDevice.setS32Value(1));
        hmData.put("UserData", XmlDevice.setStrValue(""));
        byte[] pCmd = XmlDevice.setSimplePara("Pat", "Pos", hmData);
        NetManage.getSingleton().reqTap(pCmd, 3745);
    }

    /**
     * 显示报警对话框
     *
     * @param strAlarmCodeName 报警类型
     */
    private void showAlarmDialog(String strDevId, String strDevAlias, String strAlarmCodeName, String strAlarmSubDevName) {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the Application
        // context, not from an Activity.
        Intent intent = new Intent(this, MaDeviceAlarmDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("IT_DEV_ID", strDevId);
        intent.putExtra("ALARM_DEV_ALIAS", strDevAlias);
        intent.putExtra("ALARM_CODE_NAME", strAlarmCodeName);
        intent.putExtra("ALARM_SUB_DEV_NAME", strAlarmSubDevName);
        startActivity(intent);
    }

    /**
     * 获取主设备列表
     *
     * @return 主设备列表
     */
    public static List<HashMap<String, Object>> getCtrlDevList() {
        // The main list is loaded on the first call for every user type. User types 2 and 8 also
        // load the sub list and get it back, so type 2 returns m_listMapSubDev and type 1 returns
        // m_listMapMainDev.
        if (m_dataBase == null) {
            m_dataBase = new MaDataBase();
        }

        int s32UserType = SharedPreferencesUtil.getUserType();
        if (m_listMapMainDev == null) {
            m_listMapMainDev = new ArrayList<>();
            m_listMapMainDev.addAll(m_dataBase.fetchDeviceAllData());
        }

        if (s32UserType == 2 || s32UserType == 8) {
            if (m_listMapSubDev == null) {
                m_listMapSubDev = new ArrayList<>();
                m_listMapSubDev.addAll(m_dataBase.fetchSubDeviceAllData());
            }
        }

        return s32UserType == 2 || s32UserType ==
                8 ? m_listMapSubDev : m_listMapMainDev;
    }

    /**
     * 获取主区域列表
     *
     * @return 主区域列表
     */
    public static List<HashMap<String, Object>> getCtrlAreaList() {
        // Works like getCtrlDevList but with areas: types 2 and 8 get the sub area list, all
        // others get the main one. Both share their caches with getMainAreaList and
        // getSubAreaList.
        if (m_dataBase == null) {
            m_dataBase = new MaDataBase();
        }

        int s32UserType = SharedPreferencesUtil.getUserType();
        if (m_listMapMainArea == null) {
            m_listMapMainArea = new ArrayList<>();
            m_listMapMainArea.addAll(m_dataBase.fetchAreaAllData());
        }
        if (s32UserType == 2 || s32UserType == 8) {
            if (m_listMapSubArea == null) {
                m_listMapSubArea = new ArrayList<>();
                m_listMapSubArea.addAll(m_dataBase.fetchSubAreaAllData());
            }
        }

        return s32UserType == 2 || s32UserType ==
                8 ? m_listMapSubArea : m_listMapMainArea;
    }

    /**
     * 发送某设备更新布防状态广播
     *
     * @param strDevId     连接ID
     * @param s32AlarmType 布防状态
     */
    private void sendBroadcast(String strDevId, int s32AlarmType, long s64DevType) {
        // Callers pass -1 as status for changes that are not about arming and 0 as type when no
        // type is known.
        Intent intent = new Intent("ACTION_UPDATE_ALARM_STATUS");
        intent.putExtra("IT_DEV_ID", strDevId);
        intent.putExtra("IT_DEV_TYPE", s64DevType);
        intent.putExtra("AlarmStatus", s32AlarmType);
        sendBroadcast(intent);
    }

    /**
     * 分享通知气泡状态
     */
    private void sendShareNotificationBroadcast(int s32AlarmType) {
        // Callers pass 4 for device-related share updates or the pushed ShareAction value.
        Intent intent = new Intent("ACTION_SHARE_NOTIFICATION");
        intent.putExtra("IT_SHARE_NOTIFICATION_TYPE", s32AlarmType);
        sendBroadcast(intent);
    }

    /**
     * 播放提示音
     *
     * @param s32AlarmType 报警类型
     */
    private void playSound(int s32AlarmType) {
        // The first call only builds the pool and queues nine clip loads, then returns. The sound
        // asked for is played by the listener after the load it waits for.
        if (m_soundPool == null) {
            m_soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
            // Clips load asynchronously: this first sound plays once the last clip has loaded
            final int s32FirstAlarmType = s32AlarmType;
            m_soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int s32SampleId, int s32Status) {
                    // The listener reacts only to sample id 9, the ninth load queued below, and
                    // then calls playSound again for the first requested type. Sounds requested
                    // while loading are not played.
                    if (s32SampleId == 9) {
                        playSound(s32FirstAlarmType);
                    }
                }
            });
            // The play calls below refer to clips by these sample ids, so the load order must stay
            // as written.
            m_soundPool.load(this, R.raw.stay, 1);
            m_soundPool.load(this, R.raw.disarm, 2);
            m_soundPool.load(this, R.raw.arm, 3);
            m_soundPool.load(this, R.raw.offline, 4);
            m_soundPool.load(this, R.raw.online, 5);
            m_soundPool.load(this, R.raw.alarm, 6);
            m_soundPool.load(this, R.raw.arm_sound, 7);
            m_soundPool.load(this, R.raw.beep, 8);
            m_soundPool.load(this, R.raw.record_voice, 9);
            return;
        }

        // Statuses 1, 2 and 3 all play sample 8, 9 plays sample 4, 10 plays sample 5 and 8 plays
        // sample 7. Any other value plays nothing.
        if (s32AlarmType == 2) {
            m_soundPool.play(8, 1, 1, 0, 0, 1);
        } else if (s32AlarmType == 1) {
            m_soundPool.play(8, 1, 1, 0, 0, 1);
        } else if (s32AlarmType == 3) {
            m_soundPool.play(8, 1, 1, 0, 0, 1);
        } else if (s32AlarmType == 9) {
            m_soundPool.play(4, 1, 1, 0, 0, 1);
        } else if (s32AlarmType == 10) {
            m_soundPool.play(5, 1, 1, 0, 0, 1);
        } else if (s32AlarmType == 8) {
            m_soundPool.play(7, 1, 1, 0, 0, 1);
        }
    }

    public static boolean isAppForeground() {
        return m_bIsAppOnForeground;
    }

    public static void setIsAppForeground(boolean bIsAppOnForeground) {
        m_bIsAppOnForeground = bIsAppOnForeground;
    }

    //保存最后一次MainActivity当前的ListViewPosition
    public static int getMainListViewPosition() {
        return m_s32MainActivityListViewPosition;
    }

    public static void setMainListViewPosition(int s32Position) {
        m_s32MainActivityListViewPosition = s32Position;
    }

    public static String getAlarmDevId() {
        return m_strAlarmDevId;
    }

    public static void setAlarmDevId(String strAlarmDevId) {
        m_strAlarmDevId = strAlarmDevId;
    }

    public static String getShareAccount() {
        return m_strShareAccount;
    }

    public static void setShareAccount(String shareAccount) {
        m_strShareAccount = shareAccount;
    }

    public static boolean isGoToAlarmDevActivity() {
        return m_bIsGoToAlarmDevActivity;
    }

    public static void setIsGoToAlarmDevActivity(boolean bIsGoToAlarmDevActivity) {
        m_bIsGoToAlarmDevActivity = bIsGoToAlarmDevActivity;
    }

    public static boolean isUpdateAreaDevList() {
        return m_bIsUpdateAreaDevList;
    }

    public static void setIsUpdateAreaDevList(boolean bIsUpdateDevList) {
        m_bIsUpdateAreaDevList = bIsUpdateDevList;
    }

    public static boolean isUpdateShareAccount() {
        return m_bIsUpdateShareAccount;
    }

    public static void setIsUpdateShareAccount(boolean bIsUpdateShareAccount) {
        m_bIsUpdateShareAccount = bIsUpdateShareAccount;
    }

    public static long getAddDevType() {
        return m_s64AddDevType;
    }

    public static void setAddDevType(long s64Type) {
        m_s64AddDevType = s64Type;
    }

    public static int getAddDevFeaturesType() {
        return m_s32AddDevFeaturesType;
    }

    public static void setAddDevFeaturesType(int s32Type) {
        m_s32AddDevFeaturesType = s32Type;
    }

    /**
     * These read and write the instance field, not a static one, so the 20 s window belongs to
     * this Application object.
     */
    private long getAlarmDialogShowTime() {
        return m_s64AlarmDialogShowTime;
    }

    private void saveAlarmDialogShowTime(long s64AlarmDialogShowTime) {
        this.m_s64AlarmDialogShowTime = s64AlarmDialogShowTime;
    }

    public static void setIsShowAlarmDialog(boolean bIsShowAlarmDialog){
		m_bIsShowAlarmDialog = bIsShowAlarmDialog;
	}

    public static Context getContext() {
        return m_context;
    }

    public static void setMainAreaList(List<HashMap<String, Object>> listMapMainArea) {
        m_listMapMainArea = listMapMainArea;
    }

    /**
     * Shares its cache with getCtrlAreaList. The first caller of either one loads the database
     * rows; later calls return the same list until setMainAreaList replaces it.
     */
    public static List<HashMap<String, Object>> getMainAreaList() {
        if (m_listMapMainArea == null) {
            m_listMapMainArea = new ArrayList<>();

            if (m_dataBase == null) {
                m_dataBase = new MaDataBase();
            }

            m_listMapMainArea.addAll(m_dataBase.fetchAreaAllData());
        }
        return m_listMapMainArea;
    }

    public static void setMainDevList(List<HashMap<String, Object>> listMapMainDev) {
        m_listMapMainDev = listMapMainDev;
    }

    /**
     * Shares its cache with getCtrlDevList, loading device rows on first use. setMainDevList
     * stores the given reference as it is.
     */
    public static List<HashMap<String, Object>> getMainDevList() {
        if (m_listMapMainDev == null) {
            m_listMapMainDev = new ArrayList<>();

            if (m_dataBase == null) {
                m_dataBase = new MaDataBase();
            }

            m_listMapMainDev.addAll(m_dataBase.fetchDeviceAllData());
        }
        return m_listMapMainDev;
    }

    public static void setSubAreaList(List<HashMap<String, Object>> listMapSubArea) {
        m_listMapSubArea = listMapSubArea;
    }

    /**
     * Loads sub-area rows on first use into the same field that getCtrlAreaList fills for user
     * types 2 and 8.
     */
    public static List<HashMap<String, Object>> getSubAreaList() {
        if (m_listMapSubArea == null) {
            m_listMapSubArea = new ArrayList<>();

            if (m_dataBase == null) {
                m_dataBase = new MaDataBase();
            }

            m_listMapSubArea.addAll(m_dataBase.fetchSubAreaAllData());
        }
        return m_listMapSubArea;
    }

    public static void setHostDevList(List<HashMap<String, Object>> listMapDevList) {
        m_listMapHostDev = listMapDevList;
    }

    /**
     * Never returns null, but an empty list is returned until setHostDevList provides one; the
     * same holds for the video list below.
     */
    public static List<HashMap<String, Object>> getHostDevList() {
        if (m_listMapHostDev == null) {
            m_listMapHostDev = new ArrayList<>();
        }

        return m_listMapHostDev;
    }

    public static void setVideoDevList(List<HashMap<String, Object>> listMapDevList) {
        m_listMapVideoDev = listMapDevList;
    }

    public static List<HashMap<String, Object>> getVideoDevList() {
        if (m_listMapVideoDev == null) {
            m_listMapVideoDev = new ArrayList<>();
        }

        return m_listMapVideoDev;
    }

    public static void setSubDevList(List<HashMap<String, Object>> listMapSubDev) {
        m_listMapSubDev = listMapSubDev;
    }

    /**
     * Unlike the other getters, this one does not load, so it returns null until getCtrlDevList
     * for user type 2 or 8, or setSubDevList, has filled it.
     */
    public static List<HashMap<String, Object>> getSubDevList() {
        return m_listMapSubDev;
    }

    public static void setIsShowUpdateDialog(boolean bIsShowUpdateDialog) {
        m_bIsShowUpdateDialog = bIsShowUpdateDialog;
    }

    public static boolean isShowUpdateDialog() {
        return m_bIsShowUpdateDialog;
    }

    /**
     * 获取程序的包名
     *
     * @return 程序的包名
     */
    public static String getAppPackageName() {
        // Reads m_context, so it depends on onCreate having stored the context.
        return m_context.getPackageName();
    }

    public static void setIsLoadWeather(boolean flag) {
        m_bIsLoadWeather = flag;
    }

    public static boolean isLoadWeather() {
        return m_bIsLoadWeather;
    }


    /**
     * Null in processes other than the main one, because onCreate creates the client only there.
     */
    public static CRPBleClient getBleClient() {
        return m_bleClient;
    }

    public static String getCtrlDevId() {
        return m_strCtrlDevId;
    }

    public static void setCtrlDevId(String strCtrlDevId) {
        m_strCtrlDevId = strCtrlDevId;
    }

    public static String getSelectHostDevId() {
        return m_strSelectHostDevId;
    }

    public static void setSelectHostDevId(String strSelectHostDevId) {
        m_strSelectHostDevId = strSelectHostDevId;
    }

    public static String getSelectVideoDevId() {
        return m_strSelectVideoDevId;
    }

    public static void setSelectVideoDevId(String strSelectVideoDevId) {
        m_strSelectVideoDevId = strSelectVideoDevId;
    }

}
