/*
 * Keeps one long-lived push connection open through PushCore and turns what arrives on it into app
 * broadcasts. onStart takes login details from the start intent, or from shared preferences when
 * the system restarts the service with a null intent, then calls startServerConnect. That method
 * opens a handle, registers this object for TPCallBack, sends network and login XML settings, and
 * starts the run. m_s64AlivePush is the shared state: non-zero means connected, and
 * stopServerConnect, reached from onDestroy, closes it and resets it. TPCallBack sorts each
 * payload into XML or JSON and routes alarms to PushUtil or to broadcasts.
 */
package com.solverex;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.database.MaDataBase;
import com.ndk.api.PushCore;
import com.tech.struct.StructNetInfo;
import com.tech.util.LogUtil;
import com.tech.xml.XmlDevice;
import com.util.AppUtil;
import com.util.DeviceUuidFactory;
import com.util.PushUtil;
import com.util.SharedPreferencesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class PushService extends Service {

    /**
     * Holds the PushCore handle, where zero means no connection. startServerConnect sets it and
     * stopServerConnect sets it back to zero. onStart checks it so a repeated start never opens a
     * second handle.
     */
    private long m_s64AlivePush = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service, so it runs only through start
        // requests.
        return null;
    }

    @Override
    public void onStart(Intent intent, int s32StartId) {
        // intent为空表示由系统重启本服务
        if (intent == null) {
            // On a restart by the system, the stored account, password, address and port are the
            // ones saved by an earlier explicit start. Identity, push number and token are rebuilt
            // from helpers each time.
            if (m_s64AlivePush == 0) {
                String strAccount = SharedPreferencesUtil.getAccount();
                String strPsw = SharedPreferencesUtil.getPassword();
                String strServerIp = SharedPreferencesUtil.getPushIp();
                int s32ServerPort = SharedPreferencesUtil.getPushPort();
                String strIdentityId = DeviceUuidFactory.getDeviceUuid();
                int s32Pem = AppUtil.getPushNum();
                String strToken = AppUtil.getPushToken();

                // With no stored address, for example on a first system restart before any
                // explicit start has saved one, only a log line is written and nothing connects.
                if (!TextUtils.isEmpty(strServerIp)) {
                    startServerConnect(strServerIp, s32ServerPort, strAccount, strPsw, strIdentityId, s32Pem, strToken);
                } else {
                    LogUtil.d("ServerIp is null");
                }
            } else {
                LogUtil.i("PushService running");
            }
        } else {
            // On an explicit start, every value comes from the intent extras. A missing port or
            // push number reads as 0.
            if (m_s64AlivePush == 0) {
                String strAccount = intent.getStringExtra("IT_PUSH_ACCOUNT");
                String strPsw = intent.getStringExtra("IT_PUSH_PSW");
                String strServerIp = intent.getStringExtra("IT_PUSH_ADDRESS");
                int s32ServerPort = intent.getIntExtra("IT_PUSH_PORT", 0);
                boolean bIsEnable = intent.getBooleanExtra("IT_PUSH_ENABLE", false);
                String strIdentityId = intent.getStringExtra("IT_PUSH_IDENTITY_ID");
                int s32Pem = intent.getIntExtra("IT_PUSH_PEM", 0);
                String strToken = intent.getStringExtra("IT_PUSH_TOKEN");

                // A missing IT_PUSH_ENABLE extra counts as false, so a start intent has to set it
                // to true, or the whole process exits.
                if (!bIsEnable) {
                    System.exit(0);
                } else {
                    // A non-empty address from the intent is saved so a later null-intent restart
                    // can reconnect. Only account, password, address and port are saved, while
                    // identity, push number and token stay as sent. With an empty address, all
                    // seven values are replaced by stored or derived ones.
                    if (!TextUtils.isEmpty(strServerIp)) {
                        SharedPreferencesUtil.saveAccount(strAccount);
                        SharedPreferencesUtil.savePassword(strPsw);
                        SharedPreferencesUtil.savePushIp(strServerIp);
                        SharedPreferencesUtil.savePushPort(s32ServerPort);
                    } else {
                        strAccount = SharedPreferencesUtil.getAccount();
                        strPsw = SharedPreferencesUtil.getPassword();
                        strServerIp = SharedPreferencesUtil.getPushIp();
                        s32ServerPort = SharedPreferencesUtil.getPushPort();
                        strIdentityId = DeviceUuidFactory.getDeviceUuid();
                        s32Pem = AppUtil.getPushNum();
                        strToken = AppUtil.getPushToken();
                    }
                    if (strServerIp != null) {
                        startServerConnect(strServerIp, s32ServerPort, strAccount, strPsw, strIdentityId, s32Pem, strToken);
                    } else {
                        LogUtil.d("ServerIp is null");
                    }
                }
            } else {
                // While a connection exists, a start request matters only as a way to disable:
                // when the flag is true or missing-but-true, all other extras are ignored and the
                // current connection stays.
                boolean bIsEnable = intent.getBooleanExtra("IT_PUSH_ENABLE", false);
                if (!bIsEnable) {
                    System.exit(0);
                }
            }
        }
    }

    /**
     * The order of the PushCore calls matters. The handle has to exist before the callback,
     * network info and login XML are attached to it, and TPStartRun comes last so the run begins
     * with everything set. If serializing the network info fails, the error is printed and setup
     * continues without TPSetNetInfo.
     */
    private void startServerConnect(String strIp, int s32Port, String strAccount, String strPsw, String strIdentityId, int s32Pem, String strToken) {
        StructNetInfo stNetInfo = new StructNetInfo();
        stNetInfo.setDomain(strIp);
        stNetInfo.setPort(s32Port);
        m_s64AlivePush = PushCore.TPOpenHandle();
        PushCore.TPSetCallBack(m_s64AlivePush, this);

        try {
            ByteArrayOutputStream baos = stNetInfo.getByteArrayOutputStream();
            PushCore.TPSetNetInfo(m_s64AlivePush, baos.toByteArray(), baos.size());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Builds the Login request: each value is wrapped by the XmlDevice helper for its type,
        // the password goes through setPwdValue, and PushEn is always true.
        HashMap<String, String> editMapLabel = new HashMap<String, String>();
        editMapLabel.put("Account", XmlDevice.setStrValue(strAccount));
        editMapLabel.put("Psw", XmlDevice.setPwdValue(strPsw));
        editMapLabel.put("RegType", XmlDevice.setStrValue("android"));
        editMapLabel.put("IdentityId", XmlDevice.setStrValue(strIdentityId));
        editMapLabel.put("Pem", XmlDevice.setS32Value(s32Pem));
        editMapLabel.put("Uuid", XmlDevice.setStrValue(strToken));
        editMapLabel.put("PushEn", XmlDevice.setBolValue(true));
        byte[] bytesXml = XmlDevice.setSimplePara("Pat", "Login", editMapLabel,
                R.array.Login);
        PushCore.TPSetTapInfo(m_s64AlivePush, bytesXml, bytesXml.length);
        PushCore.TPStartRun(m_s64AlivePush);
    }

    private void stopServerConnect() {
        // The zero check stops a second call, or a call before any connect, from reaching
        // PushCore. Stop comes before close, and the reset lets onStart reconnect later.
        if (m_s64AlivePush != 0) {
            PushCore.TPStopRun(m_s64AlivePush);
            PushCore.TPCloseHandle(m_s64AlivePush);
            m_s64AlivePush = 0;
        }
    }

    /**
     * PushCore calls this with each received payload once TPSetCallBack has registered this
     * service. The first and last bytes pick the format: '<' and '>' mean XML, '{' and '}' mean
     * JSON, and anything else is only logged.
     */
    @SuppressLint("StaticFieldLeak")
    public void TPCallBack(byte[] va_pData) {
        LogUtil.e("美安推送");

        // The text is decoded with the platform default charset and is passed on unchanged in the
        // broadcasts below.
        String strData = new String(va_pData);
        if (va_pData[0] == '<' && va_pData[va_pData.length - 1] == '>') {
            Document xmlDoc = XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(va_pData));
            if (xmlDoc != null) {
                String[] arrayLabels = XmlDevice.getXmlLabel(xmlDoc);
                // At least three labels are needed, and the last one names the message kind:
                // InfoPush, Login or anything else, which is logged.
                if (arrayLabels != null && arrayLabels.length >= 3) {
                    String strLastLabel = arrayLabels[arrayLabels.length - 1];
                    if ("InfoPush".equals(strLastLabel)) {
                        // 报警推送
                        HashMap<String, String> mapLabel = XmlDevice.parseThird(xmlDoc);
                        // InfoType 1 carries an alarm id and goes through PushUtil.sendPushData.
                        // Every other type is broadcast directly as ACTION_ALARM_XML with the raw
                        // text and the parsed label map.
                        switch (XmlDevice.getS32Value(mapLabel.get("InfoType"))) {
                            case 1:
                                String strAlarmId = XmlDevice
                                        .getInfoPushAlarmId(xmlDoc);
                                PushUtil.sendPushData(strAlarmId,
                                        "ACTION_ALARM_XML", strData, mapLabel);
                                break;

                            default:
                                LogUtil.e(strData);
                                Intent intent = new Intent("ACTION_ALARM_XML");
                                intent.putExtra("IT_ALARM_INFO", strData);
                                intent.putExtra("IT_HMDATA", mapLabel);
                                sendBroadcast(intent);
                                break;
                        }
                    } else if ("Login".equals(strLastLabel)) {
                        // A Login reply that does not report success stops the push connection
                        // through PushUtil.
                        if (!XmlDevice.parseReqIsSuccess(xmlDoc, arrayLabels)) {
                            // 关闭推送服务
                            PushUtil.stopMeianPush();
                        }
                    } else {
                        LogUtil.e(strLastLabel);
                        LogUtil.e(strData);
                    }
                }
            }
        } else if (va_pData[0] == '{'
                && va_pData[va_pData.length - 1] == '}') {
            // A type of -1 means unrecognized. Each branch below sets the type last, so a parse
            // exception leaves -1 and the switch does nothing. Keys are checked in order, so aid
            // wins over Status and Status wins over Action.
            int s32JsonType = -1;
            String strAid = "";
            String strDevId = "";
            int s32DevStatus = 0;
            try {
                JSONObject jsonObject = new JSONObject(strData);
                if (!jsonObject.isNull("aid")) {
                    strAid = jsonObject.getString("aid");
                    s32JsonType = 0;
                } else if (!jsonObject.isNull("Status")) {
                    s32JsonType = 1;
                } else if (!jsonObject.isNull("Action")) {
                    // Example: {"Id":"d1","Action":{"Cmd":1,"L":[{"S":2}]}} gives type 2, device
                    // d1 and status 2. Only the first entry of L is read, and a Cmd other than 1
                    // leaves the type at -1.
                    strDevId = jsonObject.getString("Id");
                    JSONObject jsonAction = jsonObject.getJSONObject("Action");
                    int s32Cmd = jsonAction.getInt("Cmd");
                    if (s32Cmd == 1) {
                        JSONArray jsonLn = jsonAction.getJSONArray("L");
                        JSONObject jsonL0 = (JSONObject) jsonLn.get(0);
                        s32DevStatus = jsonL0.getInt("S");
                        s32JsonType = 2;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            switch (s32JsonType) {
                case 0:
                    // 将报警ID下发到手机端
                    PushUtil.sendPushData(strAid, "ACTION_ALARM_JSON",
                            strData);
                    break;
                case 1:
                    Intent intent = new Intent("ACTION_SUB_DEV_ALARM_JSON");
                    intent.putExtra("IT_ALARM_INFO", strData);
                    sendBroadcast(intent);
                    break;
                case 2:
                    MaDataBase db = new MaDataBase();
                    // The broadcast is sent only for a device already in the database whose stored
                    // alarm status differs from S. A status equal to the stored one is dropped.
                    if (db.isExistDevId(strDevId)
                            && db.getDevAlarmStatus(strDevId) != s32DevStatus) {
                        // 仅在APP主线程存活时发送报警广播
                        if (AppUtil.isAppMainThreadAlive()) {
                            // This assigns the intent variable declared in case 1, which is legal
                            // because all cases of a switch share one scope.
                            intent = new Intent("ACTION_ALARM_JSON");
                            intent.putExtra("IT_ALARM_INFO", strData);
                            sendBroadcast(intent);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            LogUtil.e("未处理数据");
            LogUtil.e(strData);
        }
    }

    @Override
    public void onDestroy() {
        // Clears notifications with ids 1 and 2, then closes the connection before the platform
        // finishes destroying the service.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        notificationManager.cancel(2);
        stopServerConnect();
        super.onDestroy();
    }

}
