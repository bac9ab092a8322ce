/*
 * Registers the app with a third-party push service and turns incoming alarm pushes into
 * notifications, sounds and alarm screens. initPush connects to Huawei HMS on EMUI devices and
 * registers with the SDK chosen by AppDefined.PUSH_MODE_SELECT. setupPushService and
 * destroyPushService start and stop the app's own PushService alongside that SDK. Alarms enter
 * through sendPushData, which filters repeats by alarm id in MaDataBase on a background thread. It
 * then either broadcasts the alarm or hands it to processAlarmNotify, which may open a screen
 * whose intent extras getAlarmInfo later turns back into a StructAlarmInfo. The only shared state
 * is the static SoundPool that playSound replaces on each alarm.
 */
package com.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.MaApplication;
import com.activity.defense.MaAlarmFishEyeActivity;
import com.activity.defense.MaAlarmVideoActivity;
import com.activity.defense.MaSmartAccessAlarmVideoActivity;
import com.database.MaDataBase;
import com.google.FcmPush;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.EnableReceiveNormalMsgHandler;
import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.solverex.AppDefined;
import com.solverex.PushService;
import com.solverex.R;
import com.service.NotificationBroadcastReceiver;
import com.tech.struct.StructAlarmInfo;
import com.tech.util.LogUtil;
import com.tech.xml.XmlDevice;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 推送管理类<br>
 */
public class PushUtil {
    /**
     * Pool from the most recent playSound call, kept so the next call can release it; null until
     * the first alarm sound.
     */
    private static SoundPool m_soundPool;

    /**
     * 初始化推送<br>
     *
     * @param context :
     *                context
     */
    public static void initPush(Context context) {
        //初始化华为推送
        if (AppUtil.isEmuiSystem()) {
            // Each HMS callback below stores a boolean in SharedPreferencesUtil that is true only
            // when its result code equals HMSAGENT_SUCCESS. The four requests are issued one after
            // another without waiting for each other's callbacks.
            HMSAgent.connect(null, new ConnectHandler() {
                @Override
                public void onConnect(int rst) {
                    LogUtil.e("HMS connect end:" + rst);
                    SharedPreferencesUtil.saveHuaweiPushConnect(rst == HMSAgent.AgentResultCode.HMSAGENT_SUCCESS);
                }

            });

            // Only the result code is logged here; nothing in this callback stores the token.
            HMSAgent.Push.getToken(new GetTokenHandler() {
                @Override
                public void onResult(int rtnCode) {
                    LogUtil.e("HMS get token: end code=" + rtnCode);
                }
            });

            // Asks HMS to deliver ordinary messages too; the stored flag records whether that
            // request succeeded.
            HMSAgent.Push.enableReceiveNormalMsg(true, new EnableReceiveNormalMsgHandler() {
                @Override
                public void onResult(int rst) {
                    LogUtil.e("HMS enableReceiveNormalMsg:end code=" + rst);
                    SharedPreferencesUtil.saveHuaweiPushEn(rst == HMSAgent.AgentResultCode.HMSAGENT_SUCCESS);
                }
            });

            // The push state result is saved so other code can check HMS readiness without asking
            // again.
            HMSAgent.Push.getPushState(new GetPushStateHandler() {
                @Override
                public void onResult(int rst) {
                    LogUtil.e("HMS getPushState: rst=" + rst);
                    SharedPreferencesUtil.saveHuaweiPushStateOk(rst == HMSAgent.AgentResultCode.HMSAGENT_SUCCESS);
                }
            });
        }

        // PUSH_MODE_SELECT is a constant, so only its case runs.
        switch (AppDefined.PUSH_MODE_SELECT) {
            // JPush is initialised with debug logging off.
            case AppDefined.PUSH_MODE_JIGUANG:
                //初始化极光推送
                JPushInterface.setDebugMode(false);
                JPushInterface.init(context);
                break;
            case AppDefined.PUSH_MODE_XINGE:
                //初始化信鸽推送
                XGPushConfig.enableDebug(context, false);
                // Registers with XinGe under the account "APP". Only on success is the token saved
                // and ACTION_TOKEN_REFRESH broadcast so receivers can pick up the new token. A
                // failed registration leaves the previously saved token untouched.
                XGPushManager.registerPush(context, "APP", new XGIOperateCallback() {
                    @Override
                    public void onSuccess(Object data, int flag) {
                        // The callback data is cast to String; any other type would throw
                        // ClassCastException inside the callback.
                        String strToken = (String) data;
                        SharedPreferencesUtil.savePushTokenXinGe(strToken);
                        MaApplication.getContext().sendBroadcast(new Intent("ACTION_TOKEN_REFRESH"));
                    }

                    @Override
                    public void onFail(Object data, int errCode, String msg) {
                    }
                });
                // The XinGe service is enabled right away and does not wait for onSuccess above.
                XGPushManager.enableService(context, true);
                break;
            // FCM setup is left entirely to FcmPush.
            case AppDefined.PUSH_MODE_FCM:
                FcmPush.init(context);
                break;
            default:
                break;
        }
    }

    /**
     * 启动推送服务<br>
     */
    public static void setupPushService() {
        // The application context is used so this can run without an Activity.
        Context context = MaApplication.getContext();
        // 启动美安推送推送
        startMeiAnPush();
        // PUSH_MODE_SELECT is a constant, so only its case runs. startMeiAnPush above always runs
        // regardless.
        switch (AppDefined.PUSH_MODE_SELECT) {
            // resumePush undoes the stopPush done in destroyPushService for JPush.
            case AppDefined.PUSH_MODE_JIGUANG:
                JPushInterface.resumePush(context);
                break;
            case AppDefined.PUSH_MODE_MEIAN:
                // 启动美安推送推送
                startMeiAnPush();
                break;
            // Reverses the enableService(context, false) done in destroyPushService.
            case AppDefined.PUSH_MODE_XINGE:
                // 启动信鸽推送
                XGPushManager.enableService(context, true);
                break;
            default:
                break;
        }
    }

    /**
     * 销毁推送<br>
     */
    public static void destroyPushService() {
        // Mirrors setupPushService. Each SDK is shut down with its own call, and the app's
        // PushService is stopped for every mode.
        Context context = MaApplication.getContext();
        // 销毁美安推送
        stopMeianPush();
        // PUSH_MODE_SELECT is a constant, so only its case runs. stopMeianPush above always runs
        // regardless.
        switch (AppDefined.PUSH_MODE_SELECT) {
            case AppDefined.PUSH_MODE_JIGUANG:
                JPushInterface.stopPush(context);
                break;
            case AppDefined.PUSH_MODE_MEIAN:
                // 销毁美安推送
                stopMeianPush();
                break;
            case AppDefined.PUSH_MODE_XINGE:
                // XinGe is unregistered first and its service is disabled second.
                XGPushManager.unregisterPush(context);
                // 停止信鸽服务
                XGPushManager.enableService(context, false);
                break;
            // setupPushService has no FCM case, so nothing in this class undoes this except
            // initPush calling FcmPush.init again.
            case AppDefined.PUSH_MODE_FCM:
                FcmPush.unRegister();
                break;
            default:
                break;
        }
    }

    /**
     * 停止美安推送service<br>
     */
    public static void stopMeianPush() {
        // The polling set up by startMeiAnPush is stopped before the service itself is stopped.
        Context context = MaApplication.getContext();
        PollingUtil.stopPollingService(context, PushService.class);
        Intent intentPushService = new Intent(context, PushService.class);
        intentPushService.putExtra("IT_PUSH_ENABLE", false);
        context.stopService(intentPushService);
    }

    /**
     * 启动美安推送service<br>
     */
    public static void startMeiAnPush() {
        // Runs only when auto-login is saved; otherwise no service is started. The running-service
        // scan and the start happen in doInBackground, away from the calling thread.
        if (SharedPreferencesUtil.isAutoLogin()) {
            final Context context = MaApplication.getContext();
            new AsyncTask<Integer, Void, String>() {
                @Override
                protected String doInBackground(Integer... arg0) {
                    boolean bIsServiceRunning = false;
                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    // If ActivityManager is unavailable, the service is treated as not running, so
                    // a start is attempted.
                    if (manager != null) {
                        // A match needs both the class name com.solverex.PushService and this
                        // app's own package, so a same-named service in another package does not
                        // count as running.
                        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                            if ("com.solverex.PushService".equals(service.service.getClassName())
                                    && context.getPackageName().equals(service.service.getPackageName())) {
                                bIsServiceRunning = true;
                                break;
                            }
                        }
                    }
                    if (!bIsServiceRunning) {
                        // 启动推送服务
                        Intent intentPushService = new Intent(context, PushService.class);
                        // The service receives the push server address and port, the saved account
                        // and password, the device UUID, the push number and token, and
                        // IT_PUSH_ENABLE=true.
                        intentPushService.putExtra("IT_PUSH_ADDRESS", SharedPreferencesUtil.getPushIp());
                        intentPushService.putExtra("IT_PUSH_PORT", SharedPreferencesUtil.getPushPort());
                        intentPushService.putExtra("IT_PUSH_ACCOUNT", SharedPreferencesUtil.getAccount());
                        intentPushService.putExtra("IT_PUSH_PSW", SharedPreferencesUtil.getPassword());
                        intentPushService.putExtra("IT_PUSH_IDENTITY_ID", DeviceUuidFactory.getDeviceUuid());
                        intentPushService.putExtra("IT_PUSH_ENABLE", true);
                        intentPushService.putExtra("IT_PUSH_PEM", AppUtil.getPushNum());
                        intentPushService.putExtra("IT_PUSH_TOKEN", AppUtil.getPushToken());
                        // startService can throw, for example when background starts are refused
                        // on newer Android. Because both calls share one try block, polling is
                        // scheduled only if the start itself did not throw.
                        try {
                            context.startService(intentPushService);
                            PollingUtil.startPollingService(context, intentPushService, 60);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return "";
                }

                protected void onPostExecute(final String result) {
                    super.onPostExecute(result);
                }
            }.execute();
        }
    }

    /**
     * 处理报警推送<br>
     *
     * @param strAlarmInfo :
     *                     报警描述信息
     */
    private static void processAlarmNotify(String strAction, String strAlarmInfo, HashMap<String, String> hmData) {
        // Defaults mark "nothing found": empty strings, channel -1 and bIsAlarm false. If the
        // alarm cannot be parsed, nothing after the parsing step runs.
        String strDevId = "";
        String strSubDevName = "";
        String strAlias = "";
        String strAlarmEvent = "";
        String strRelateIpcId = "";
        int s32RelateIpcCh = -1;
        int s32Channel = -1;
        String strAlarmName = "";
        boolean bIsAlarm = false;

        MaDataBase maDataBase = new MaDataBase();

        // XML alarms arrive as a map under action ACTION_ALARM_XML, and only InfoType 1 counts as
        // an alarm; other types are just logged. ZoneName is preferred as the sub-device label and
        // SubDevName is the fallback.
        if (strAction.equals("ACTION_ALARM_XML")) {
            int s32InfoType = XmlDevice.getS32Value(hmData.get("InfoType"));
            if (s32InfoType == 1) {
                strDevId = XmlDevice.getStrResult(hmData.get("DevId"));
                strAlias = XmlDevice.getStrResult(hmData.get("Alias"));
                strAlarmEvent = XmlDevice.getStrResult(hmData.get("AlarmEvent"));
                strRelateIpcId = XmlDevice.getStrResult(hmData.get("RelateIpc"));
                s32RelateIpcCh = XmlDevice.getS32Value(hmData.get("RelateChannel"));
                s32Channel = XmlDevice.getS32Value(hmData.get("Channel"));
                String strZoneName = XmlDevice.getStrResult(hmData.get("ZoneName"));
                if (TextUtils.isEmpty(strZoneName)) {
                    strSubDevName = XmlDevice.getStrResult(hmData.get("SubDevName"));
                } else {
                    strSubDevName = strZoneName;
                }
                strAlarmName = AlarmUtil.getAlarmString(strAlarmEvent);
                bIsAlarm = true;
            } else {
                LogUtil.d("s32InfoType=" + s32InfoType);
            }
        } else {
            try {
                // JSON keys: s is the event code, id the device, vid the related IPC and c its
                // channel, while the alias comes from the local database. bIsAlarm is set last, so
                // a missing s, vid or c throws, is caught and leaves the alarm ignored. This path
                // never sets s32Channel or strSubDevName.
                JSONObject jsonObject = new JSONObject(strAlarmInfo);
                if (!jsonObject.isNull("id")) {
                    strAlarmEvent = jsonObject.getString("s");
                    strDevId = jsonObject.getString("id");
                    strRelateIpcId = jsonObject.getString("vid");
                    s32RelateIpcCh = jsonObject.getInt("c");

                    strAlias = maDataBase.getDevAlias(strDevId);
                    strAlarmName = AlarmUtil.getAlarmString(strAlarmEvent);
                    bIsAlarm = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An alarm from a device that is not in the local database stops here, with no
        // notification, sound or screen. The push switch only gates the notification, so sound and
        // video still follow when it is off. Empty names fall back to the alarm_wrong text, and an
        // empty alias falls back to the device id.
        if (bIsAlarm) {
            if (maDataBase.isExistDevId(strDevId)) {
                if (SharedPreferencesUtil.isPushSwitch()) {
                    if (TextUtils.isEmpty(strAlarmName)) {
                        strAlarmName = MaApplication.getContext().getResources().getString(R.string.alarm_wrong);
                    }
                    if (TextUtils.isEmpty(strAlias)) {
                        strAlias = strDevId;
                    }
                    showPushNotification(strDevId, strAlias, strAlarmName, strSubDevName);
                }
            } else {
                return;
            }

            // Events 1401, 3401 and 3441 end after the notification, with no sound and no alarm
            // screen.
            if (strAlarmEvent.equals("1401") || strAlarmEvent.equals("3401") || strAlarmEvent.equals("3441")) {
                return;
            } else {
                playSound();
            }

            // && binds tighter than ||. Without a related IPC, the device's own Channel must be
            // neither -1 nor above 32; with one, the related channel must be. Example: RelateIpc
            // "" and Channel 4 opens the screen, while a JSON alarm always fails the first half
            // because s32Channel stays -1.
            if (TextUtils.isEmpty(strRelateIpcId) && s32Channel != -1 && s32Channel < 33
                    || !TextUtils.isEmpty(strRelateIpcId) && s32RelateIpcCh != -1 && s32RelateIpcCh < 33) {
                showAlarmVideoActivity(strDevId, strRelateIpcId, strAction, strAlarmInfo, hmData);
            }
        }
    }

    /**
     * The device that supplies video decides the screen: the related IPC when one is given,
     * otherwise the alarming device itself. A fisheye type per DeviceUtil.checkIsFishEye picks the
     * fisheye screen. Both types are looked up before the check.
     */
    public static void showAlarmVideoActivity(String strDevId, String strRelateIpcId, String strAction, String strAlarmInfo, HashMap<String, String> hmData) {
        MaDataBase maDataBase = new MaDataBase();
        long s64DevType = maDataBase.getDevType(strDevId);
        long s64IpcDevType = maDataBase.getDevType(strRelateIpcId);
        if ((TextUtils.isEmpty(strRelateIpcId) && DeviceUtil.checkIsFishEye(s64DevType))
                || (!TextUtils.isEmpty(strRelateIpcId) && DeviceUtil.checkIsFishEye(s64IpcDevType))) {
            showAlarmActivity(MaAlarmFishEyeActivity.class, strAction, strAlarmInfo, hmData);
        } else {
            // 非鱼眼设备，跳转到普通报警视频界面
            showAlarmActivity(MaAlarmVideoActivity.class, strAction, strAlarmInfo, hmData);
        }
    }

    /**
     * 显示推送通知<br>
     *
     * @param strDevId        :
     *                        设备ID
     * @param strAlias        :
     *                        设备别名
     * @param strAlarmCodeName:
     *                        报警类型
     */
    public static void showPushNotification(String strDevId, String strAlias, String strAlarmCodeName, String strSubDevName) {
        // A fixed notification id makes each alarm replace the previous notification instead of
        // stacking. The text is the alias, three spaces, then the sub-device name, which may be
        // empty. The screen is woken before anything is posted.
        int s32NotificationId = AppDefined.NOTIFICATION_PUSH_ID;
        String strChannelID = AppDefined.NOTIFICATION_PUSH_CHANNEL_ID;
        lightUpScreen();
        StringBuilder sb = new StringBuilder();
        sb.append(strAlias).append("   ").append(strSubDevName);

        Intent intentClick = new Intent(MaApplication.getContext(), NotificationBroadcastReceiver.class);
        intentClick.putExtra("IT_DEV_ID", strDevId);
        // Request code 0 is shared by every alarm: FLAG_UPDATE_CURRENT gives the click the newest
        // alarm's IT_DEV_ID, and FLAG_ONE_SHOT lets it be delivered only once.
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(MaApplication.getContext(), 0, intentClick,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager nm = (NotificationManager) MaApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Before Android O, DEFAULT_ALL supplies sound, vibration and lights, and setOngoing(true)
        // is combined with setAutoCancel(true).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(MaApplication.getContext())
                    .setContentTitle(strAlarmCodeName)
                    .setContentText(sb.toString())
                    .setLargeIcon(BitmapFactory.decodeResource(MaApplication.getContext().getResources(), R.drawable.ic_launcher))
                    .setSmallIcon(R.drawable.all_note)
                    .setTicker(strAlarmCodeName)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentIntent(pendingIntentClick)
                    .build();
            nm.notify(s32NotificationId, notification);
        } else {
            // The channel is created again on every alarm. For an existing channel id, Android
            // keeps the importance and other settings the user has chosen.
            NotificationChannel channel = new NotificationChannel(strChannelID,
                    strAlarmCodeName, NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setBypassDnd(true);
            channel.canBypassDnd();//可否绕过，免打扰模式
            channel.enableLights(true);//闪光
            channel.setLightColor(Color.RED);//指示灯颜色
            channel.enableVibration(true);
            nm.createNotificationChannel(channel);

            // On O and later, sound, lights and vibration come from the channel settings above,
            // not from the builder.
            Notification notification = new NotificationCompat.Builder(MaApplication.getContext(), strChannelID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(strAlarmCodeName)
                    .setContentText(sb.toString())
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntentClick)
                    .setAutoCancel(true)
                    .build();
            nm.notify(s32NotificationId, notification);
        }
    }

    /**
     * 唤醒屏幕<br>
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("InvalidWakeLockTag")
    private static void lightUpScreen() {
        // ACQUIRE_CAUSES_WAKEUP makes the acquire itself turn the screen on. Releasing right away
        // means no lock is held afterwards, so the normal screen timeout applies.
        PowerManager pm = (PowerManager) MaApplication.getContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock mWakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
        // 点亮屏幕
        mWakelock.acquire();
        // 释放唤醒锁
        mWakelock.release();
    }

    /**
     * 跳转到报警界面<br>
     *
     * @param cls:              跳转到的activity
     * @param strAlarmInfo：报警描述信息
     */
    private static void showAlarmActivity(Class<?> cls, String strAction, String strAlarmInfo, HashMap<String, String> hmData) {
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context,
        // not an Activity. The extra keys set here are the ones getAlarmInfo reads back, and
        // IT_HMDATA is present only for XML alarms.
        Intent intent = new Intent(MaApplication.getContext(), cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("IT_ACTION", strAction);
        intent.putExtra("IT_ALARM_INFO", strAlarmInfo);
        if (hmData != null) {
            intent.putExtra("IT_HMDATA", (Serializable) hmData);
        }
        MaApplication.getContext().startActivity(intent);
    }

    /**
     * 请求开门界面<br>
     *
     * @param strDevId:                    设备Id
     * @param strDataKey：                  门Id
     */
    public static void showRequestOpenDoorActivity(String strDevId, String strDataKey) {
        // The same NEW_TASK rule applies, since this also starts from the application context.
        Intent intent = new Intent(MaApplication.getContext(), MaSmartAccessAlarmVideoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("IT_DEV_ID", strDevId);
        intent.putExtra("IT_DATA_KEY", strDataKey);
        MaApplication.getContext().startActivity(intent);
    }


    /**
     * 播放声音<br>
     */
    private static void playSound() {
        // The previous alarm's pool is released, so at most one holds audio resources
        if (m_soundPool != null) {
            m_soundPool.release();
        }
        // Any earlier pool has been released above, so each alarm loads the sound into a fresh
        // pool.
        m_soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
        // 加载为异步，加载完成后再播放
        m_soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Volume 1 on both channels, priority 0, loop 0 (play once) and rate 1 (normal
                // speed).
                pool.play(sampleId, 1, 1, 0, 0, 1);
            }
        });
        // Loading is asynchronous, so playback begins in the listener set above, not here.
        m_soundPool.load(MaApplication.getContext(), R.raw.arm_sound, 7);
    }

    /**
     * Rebuilds the alarm from the extras set by showAlarmActivity. IT_ACTION must be present, or
     * the equals call throws NullPointerException. XML intents must also carry IT_HMDATA, or the
     * map lookups throw.
     */
    public static StructAlarmInfo getAlarmInfo(Intent intent) {
        StructAlarmInfo stAlarmInfo = new StructAlarmInfo();
        String strDevId = "";
        String strAction = intent.getStringExtra("IT_ACTION");
        String strRelateIpcId = "";
        int s32RelateIpcCh = -1;
        int s32Channel = -1;

        if (strAction.equals("ACTION_ALARM_XML")) {
            @SuppressWarnings("unchecked") HashMap<String, String> hmData = (HashMap<String, String>) intent.getSerializableExtra("IT_HMDATA");
            strDevId = XmlDevice.getStrResult(hmData.get("DevId"));
            stAlarmInfo.setAlarmDevId(strDevId);
            stAlarmInfo.setAlarmDevAlias(XmlDevice.getStrResult((hmData.get("Alias"))));
            String strZoneName = XmlDevice.getStrResult(hmData.get("ZoneName"));
            String strSubDevName;
            if (TextUtils.isEmpty(strZoneName)) {
                strSubDevName = XmlDevice.getStrResult(hmData.get("SubDevName"));
            } else {
                strSubDevName = strZoneName;
            }
            stAlarmInfo.setAlarmSubDevAlias(strSubDevName);
            stAlarmInfo.setAlarmCodeName(
                    AlarmUtil.getAlarmString(XmlDevice.getStrResult(hmData.get("AlarmEvent"))));
            String strAlarmTime = XmlDevice.getStrResult(hmData.get("AlarmTime"));
            // Alarm times are converted from UTC only when the saved server version is above 1002;
            // at exactly 1002 the raw string is kept.
            if (SharedPreferencesUtil.getServerVersion() > 1002) {
                strAlarmTime = DateUtil.utc2Local(strAlarmTime);
            }
            stAlarmInfo.setAlarmTime(strAlarmTime);
            strRelateIpcId = XmlDevice.getStrResult(hmData.get("RelateIpc"));
            s32RelateIpcCh = XmlDevice.getS32Value(hmData.get("RelateChannel"));
            s32Channel = XmlDevice.getS32Value(hmData.get("Channel"));
            int s32ZoneNum = XmlDevice.getS32Value(hmData.get("Zone"));
            stAlarmInfo.setZoneNum(s32ZoneNum);
        } else {
            try {
                // In the JSON format the sub-device name n and zone z are optional, and no alarm
                // time is set. A parse failure is logged and leaves the fields not yet set at
                // their defaults.
                String strAlarmInfo = intent.getStringExtra("IT_ALARM_INFO");
                JSONObject jsonObject = new JSONObject(strAlarmInfo);
                if (!jsonObject.isNull("id")) {
                    String strAlarmEvent = jsonObject.getString("s");
                    strDevId = jsonObject.getString("id");
                    strRelateIpcId = jsonObject.getString("vid");
                    s32RelateIpcCh = jsonObject.getInt("c");
                    if (!jsonObject.isNull("n")) {
                        String strSubDevName = jsonObject.getString("n");
                        stAlarmInfo.setAlarmSubDevAlias(strSubDevName);
                    }
                    MaDataBase maDataBase = new MaDataBase();
                    String strAlias = maDataBase.getDevAlias(strDevId);
                    if (TextUtils.isEmpty(strAlias)) {
                        strAlias = strDevId;
                    }
                    stAlarmInfo.setAlarmDevId(strDevId);
                    stAlarmInfo.setAlarmDevAlias(strAlias);
                    String strAlarmCodeName = AlarmUtil.getAlarmString(strAlarmEvent);
                    stAlarmInfo.setAlarmCodeName(strAlarmCodeName);
                    if (!jsonObject.isNull("z")) {
                        int s32ZoneNum = jsonObject.getInt("z");
                        stAlarmInfo.setZoneNum(s32ZoneNum);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Without a related IPC, video comes from the alarming device on its own channel. Example:
        // DevId "d1", RelateIpc "" and Channel 2 gives "d1"/2, while a JSON alarm with an empty
        // vid gives its id with channel -1.
        if (TextUtils.isEmpty(strRelateIpcId)) {
            stAlarmInfo.setRelateIpcId(strDevId);
            stAlarmInfo.setRelateCh(s32Channel);
        } else {
            stAlarmInfo.setRelateIpcId(strRelateIpcId);
            stAlarmInfo.setRelateCh(s32RelateIpcCh);
        }
        return stAlarmInfo;
    }

    /**
     * An empty or null alarm id drops the alarm. isInsertAlarmId runs in the background, and only
     * a true result lets the alarm go further, so a repeat that returns false is dropped.
     * onPostExecute runs on the main thread. There, when AppUtil.isAppMainThreadAlive is true, the
     * alarm is broadcast with strAction as the intent action; otherwise it goes to
     * processAlarmNotify.
     */
    public static void sendPushData(final String strAlarmId, final String strAction, final String strAlarmInfo, final HashMap<String, String> hmData) {
        LogUtil.d(strAlarmInfo);
        if (!TextUtils.isEmpty(strAlarmId)) {
            new AsyncTask<Integer, Void, Boolean>() {
                protected Boolean doInBackground(Integer... arg0) {
                    MaDataBase maDataBase = new MaDataBase();
                    return maDataBase.isInsertAlarmId(strAlarmId);
                }

                protected void onPostExecute(final Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        if (AppUtil.isAppMainThreadAlive()) {
                            Intent intent = new Intent(strAction);
                            intent.putExtra("IT_ALARM_INFO", strAlarmInfo);
                            if (hmData != null) {
                                intent.putExtra("IT_HMDATA", (Serializable) hmData);
                            }
                            MaApplication.getContext().sendBroadcast(intent);
                        } else {
                            processAlarmNotify(strAction, strAlarmInfo, hmData);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Convenience form for JSON alarms, which carry no XML map.
     */
    public static void sendPushData(String strAlarmId, final String strAction, final String strAlarmInfo) {
        sendPushData(strAlarmId, strAction, strAlarmInfo, null);
    }

    // 判断当前App是否打开通知栏权限
    public static boolean isNotificationEnable() {
        // Starts from true, so devices below KitKat always report enabled. From N on,
        // NotificationManagerCompat answers directly.
        Context context = MaApplication.getContext();
        boolean isOpened = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                isOpened = manager.areNotificationsEnabled();
            } else {
                // From KitKat up to N, the hidden checkOpNoThrow and OP_POST_NOTIFICATION are
                // reached by reflection. A result of 0 is AppOpsManager.MODE_ALLOWED. Any
                // reflection failure is logged and leaves the answer true.
                AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;

                Class appOpsClass;
                try {
                    appOpsClass = Class.forName(AppOpsManager.class.getName());
                    Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                    Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                    // OP_POST_NOTIFICATION is a static field, so the object passed to get is
                    // ignored.
                    int value = (int) opPostNotificationValue.get(Integer.class);
                    isOpened = ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isOpened;
    }

    /**
     * On O and later this opens the app's notification settings page. Earlier versions open the
     * app details page, built with a package URI in both branches. A failed start is caught and
     * logged.
     */
    public static void goToSetNotification(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(Notification.EXTRA_CHANNEL_ID, AppDefined.NOTIFICATION_PUSH_CHANNEL_ID);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            }
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context must be able to show a dialog window, such as an Activity. Cancel only closes
     * the dialog, while OK opens the notification settings first and then closes it.
     */
    public static void showNotificationDialog(final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.all_tips);
        dialogBuilder.setMessage(R.string.setting_push);
        dialogBuilder.setNegativeButton(R.string.all_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        dialogBuilder.setPositiveButton(R.string.all_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                goToSetNotification(context);
                dialog.cancel();
            }
        });
        dialogBuilder.create().show();
    }
}
