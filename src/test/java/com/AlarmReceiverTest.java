/*
 * Robolectric tests that deliver push messages to the receiver the application registers, and
 * check what each message type changes: device rows in MaDataBase, saved flags, toasts, broadcasts
 * and started alarm screens. Each test seeds three devices and one shared-in id, and sets the app
 * to the background with alarm dialogs and pushes enabled. It then builds InfoPush XML with
 * infoPush and sends it through receive, which idles the main looper so that handling is finished
 * before the asserts. Broadcast and activity checks read Robolectric's shadow records of what the
 * application sent or started.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.activity.defense.MaAlarmFishEyeActivity;
import com.activity.defense.MaAlarmVideoActivity;
import com.activity.defense.MaDeviceAlarmDialogActivity;
import com.database.MaDataBase;
import com.tech.xml.XmlDevice;
import com.util.DeviceUuidFactory;
import com.util.SharedPreferencesUtil;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** MaApplication's receiver: each InfoType branch that changes state, and the alarm screens. */
public class AlarmReceiverTest extends AppTestBase {
    private Application m_app;

    /** An InfoPush as the push server sends it; pairs of field name and typed value. */
    public static String infoPush(String... kv) {
        // Arguments alternate between name and value, so an odd count makes kv[i + 1] run past the
        // array end. Values carry their type prefix, such as S32| or STR|.
        HashMap<String, String> hm = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            hm.put(kv[i], kv[i + 1]);
        }
        // XmlDevice.setSimplePara returns bytes, which are decoded as UTF-8 into the XML text.
        return new String(XmlDevice.setSimplePara("Pat", "InfoPush", hm), StandardCharsets.UTF_8);
    }

    /** Devices of "demo" stored as the area fragment stores GetDevList, and one shared-in device id. */
    public static void seedDevices() {
        List<HashMap<String, Object>> list = new ArrayList<>();
        // Each row holds an id, an alias and a DevType, and all rows start with DevState 1,
        // AlarmStatus 1 and Privacy 0, the baselines the tests compare against.
        String[][] arrayDev = {{"PNL00001A", "Front panel", "1"}, {"IPC00002B", "Hall camera", "5"}, {"FSH00003C", "Fish eye", "4"}};
        for (String[] dev : arrayDev) {
            HashMap<String, Object> hm = new HashMap<>();
            hm.put("DevId", dev[0]);
            hm.put("Alias", dev[1]);
            hm.put("DevType", dev[2]);
            hm.put("DevState", "1");
            hm.put("AlarmStatus", "1");
            hm.put("Privacy", "0");
            list.add(hm);
        }
        new MaDataBase().insertDeviceInfo(list);
        // This id is stored only as a shared id and has no device row, so pushes about it go down
        // the shared-device path.
        new MaDataBase().insertShareDeviceId(Collections.singletonList("FRD00006F"));
    }

    @Before
    public void setUp() {
        m_app = RuntimeEnvironment.getApplication();
        seedDevices();
        // Statics and preferences persist across tests, so each test starts from the same
        // baseline: app in the background, alarm dialogs on, pushes on.
        MaApplication.setIsAppForeground(false);
        MaApplication.setIsShowAlarmDialog(true);
        SharedPreferencesUtil.savePushSwitch(true);
    }

    // Statics outlive the test: leave no refresh request behind
    @After
    public void tearDown() {
        MaApplication.setIsUpdateAreaDevList(false);
    }

    // Delivers the push as PushService broadcasts it
    private void receive(String strXml) {
        Intent intent = new Intent("ACTION_ALARM_XML");
        intent.putExtra("IT_ALARM_INFO", strXml);
        // Both extras come from the one XML string: the raw text, and the map that
        // XmlDevice.parseThird makes from the parsed document.
        intent.putExtra("IT_HMDATA", XmlDevice.parseThird(XmlDevice.parseInStreamToDoc(
                new ByteArrayInputStream(strXml.getBytes(StandardCharsets.UTF_8)))));
        m_app.sendBroadcast(intent);
        // Runs the receiver, and anything it posted to the main looper, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> sent(String strAction) {
        // Takes every broadcast the application sent during the test, including the ones it sent
        // itself, keeps one action and preserves send order.
        return shadowOf(m_app).getBroadcastIntents().stream()
                .filter(i -> strAction.equals(i.getAction())).collect(Collectors.toList());
    }

    private Intent lastSent(String strAction) {
        List<Intent> list = sent(strAction);
        // The most recent match, or null when no broadcast of that action was sent.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static Object devField(String strDevId, String strKey) {
        // Scans all stored rows for the id, and returns null both for an unknown device and for a
        // missing key.
        for (HashMap<String, Object> hm : new MaDataBase().fetchDeviceAllData()) {
            if (strDevId.equals(hm.get("DevId"))) {
                return hm.get(strKey);
            }
        }
        return null;
    }

    @Test
    public void onlineOfflineUpdatesOwnDeviceAndFlagsSharedOne() {
        // State 0 with AlarmState 3 for the test's own panel: the row, the toast and the
        // alarm-status broadcast must all follow it.
        receive(infoPush("InfoType", "S32|2", "DevId", "STR|PNL00001A", "Alias", "STR|Front panel",
                "State", "S32|0", "AlarmState", "S32|3", "DevType", "S64|1"));
        assertEquals("0", devField("PNL00001A", "DevState"));
        assertEquals(3, new MaDataBase().getDevAlarmStatus("PNL00001A"));
        assertEquals("Front panel  Offline", ShadowToast.getTextOfLatestToast());
        Intent intent = lastSent("ACTION_UPDATE_ALARM_STATUS");
        assertEquals("PNL00001A", intent.getStringExtra("IT_DEV_ID"));
        assertEquals(3, intent.getIntExtra("AlarmStatus", 0));

        // Cleared first, so the assertion shows that the push about the shared-in id set it.
        SharedPreferencesUtil.saveUpdateOthersShareNotification(false);
        receive(infoPush("InfoType", "S32|2", "DevId", "STR|FRD00006F", "State", "S32|1"));
        assertTrue(SharedPreferencesUtil.isUpdateOthersShareNotification());
        // For the shared-in id, the push raises a share-notification broadcast of type 4.
        assertEquals(4, lastSent("ACTION_SHARE_NOTIFICATION").getIntExtra("IT_SHARE_NOTIFICATION_TYPE", 0));
    }

    @Test
    public void armStatesUpdateTheDeviceOrItsArea() {
        // Type 3: the highest AreaStatus of the list is the device's state
        String strArm = infoPush("InfoType", "S32|3", "DevId", "STR|PNL00001A", "Alias", "STR|Front panel")
                .replace("</InfoPush>", "<Ln><L><AreaStatus>S32|1</AreaStatus></L><L><AreaStatus>S32|3</AreaStatus></L></Ln></InfoPush>");
        // The areas carry 1 and 3, so the device status becomes 3, the larger of the two.
        receive(strArm);
        assertEquals(3, new MaDataBase().getDevAlarmStatus("PNL00001A"));
        assertEquals("Front panel  Armed", ShadowToast.getTextOfLatestToast());
        assertEquals(3, lastSent("ACTION_UPDATE_ALARM_STATUS").getIntExtra("AlarmStatus", 0));
        // The same state sent again produces no second broadcast, and the count stays at one.
        receive(strArm);
        assertEquals(1, sent("ACTION_UPDATE_ALARM_STATUS").size());

        // Alarms 1401/3401/3441: area 1 changes the device, a higher area only that area
        receive(infoPush("InfoType", "S32|1", "DevId", "STR|PNL00001A", "Alias", "STR|Front panel",
                "AlarmEvent", "STR|3441", "Area", "S32|1"));
        // Event 3441 in area 1 sets the device itself to 2 and broadcasts that value.
        assertEquals(2, new MaDataBase().getDevAlarmStatus("PNL00001A"));
        assertEquals(2, lastSent("ACTION_UPDATE_ALARM_STATUS").getIntExtra("AlarmStatus", 0));
        receive(infoPush("InfoType", "S32|1", "DevId", "STR|PNL00001A", "Alias", "STR|Front panel",
                "AlarmEvent", "STR|1401", "Area", "S32|3"));
        // Area 3 leaves the device at 2 and instead sends an area update and toasts the area line;
        // no alarm screen starts for these events.
        assertEquals(2, new MaDataBase().getDevAlarmStatus("PNL00001A"));
        assertEquals("PNL00001A", lastSent("ACTION_UPDATE_AREA").getStringExtra("IT_DEV_ID"));
        assertEquals("Front panel\nArea 3:  Disarmed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(m_app).getNextStartedActivity());

        // JSON status of a device
        Intent intent = new Intent("ACTION_ALARM_JSON");
        // The JSON form with Cmd 1 and S 1 sets the device status to 1.
        intent.putExtra("IT_ALARM_INFO", "{\"Id\":\"PNL00001A\",\"Action\":{\"Cmd\":1,\"L\":[{\"S\":1}]}}");
        m_app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, new MaDataBase().getDevAlarmStatus("PNL00001A"));
    }

    @Test
    public void privacyChangesOnlyWithRight74() {
        String strPrivacy = infoPush("InfoType", "S32|7", "DevId", "STR|PNL00001A", "Privacy", "S32|1");
        // An 80-character rights string of 1s in which only index 73, the 74th right, is 0.
        char[] arrayRight = new char[80];
        Arrays.fill(arrayRight, '1');
        arrayRight[73] = '0';
        SharedPreferencesUtil.saveJurisdictionData(new String(arrayRight));
        receive(strPrivacy);
        assertEquals("0", devField("PNL00001A", "Privacy"));
        // Without that right, privacy stays 0 and no status broadcast is sent.
        assertTrue(sent("ACTION_UPDATE_ALARM_STATUS").isEmpty());

        arrayRight[73] = '1';
        SharedPreferencesUtil.saveJurisdictionData(new String(arrayRight));
        receive(strPrivacy);
        assertEquals("1", devField("PNL00001A", "Privacy"));
        assertEquals("PNL00001A", lastSent("ACTION_UPDATE_ALARM_STATUS").getStringExtra("IT_DEV_ID"));
    }

    @Test
    public void shareNoticesFromOtherPhonesAndListRefresh() {
        SharedPreferencesUtil.saveUpdateShareNotification(false);
        SharedPreferencesUtil.saveUpdateOthersShareNotification(false);
        // A share notice whose IdentityId is this phone's own uuid is ignored: no broadcast is
        // sent and the flag stays cleared.
        receive(infoPush("InfoType", "S32|8", "IdentityId", "STR|" + DeviceUuidFactory.getDeviceUuid(), "ShareAction", "S32|2"));
        assertTrue(sent("ACTION_SHARE_NOTIFICATION").isEmpty());
        assertFalse(SharedPreferencesUtil.isUpdateShareNotification());

        receive(infoPush("InfoType", "S32|8", "IdentityId", "STR|other-phone", "ShareAction", "S32|2"));
        // From another phone, the notice sets both the own and the others' share flags and
        // broadcasts type 2.
        assertEquals(2, lastSent("ACTION_SHARE_NOTIFICATION").getIntExtra("IT_SHARE_NOTIFICATION_TYPE", 0));
        assertTrue(SharedPreferencesUtil.isUpdateShareNotification());
        assertTrue(SharedPreferencesUtil.isUpdateOthersShareNotification());

        // Cleared again so that the assertion below proves type 10 set it.
        MaApplication.setIsUpdateAreaDevList(false);
        receive(infoPush("InfoType", "S32|10"));
        assertEquals(1, sent("ACTION_UPDATE_MAIN_DEV_LIST").size());
        assertTrue(MaApplication.isUpdateAreaDevList());
    }

    @Test
    public void alarmScreenAtMostOnceIn20Seconds() throws Exception {
        String strPanelAlarm = infoPush("InfoType", "S32|1", "DevId", "STR|PNL00001A", "Alias", "STR|Front panel",
                "AlarmEvent", "STR|1131", "ZoneName", "STR|Door", "Area", "S32|1");
        // A camera alarm opens the video alarm screen, and a panel alarm that follows at once
        // starts nothing.
        receive(infoPush("InfoType", "S32|1", "DevId", "STR|IPC00002B", "AlarmEvent", "STR|1131", "Channel", "S32|1"));
        assertEquals(MaAlarmVideoActivity.class.getName(), shadowOf(m_app).getNextStartedActivity().getComponent().getClassName());
        receive(strPanelAlarm);
        assertNull(shadowOf(m_app).getNextStartedActivity());

        // The private show time is moved 20001 ms into the past, just over 20 s, so the next alarm
        // is allowed without waiting.
        Field field = MaApplication.class.getDeclaredField("m_s64AlarmDialogShowTime");
        field.setAccessible(true);
        field.setLong(m_app, System.currentTimeMillis() - 20001);
        receive(strPanelAlarm);
        Intent intent = shadowOf(m_app).getNextStartedActivity();
        assertEquals(MaDeviceAlarmDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Front panel", intent.getStringExtra("ALARM_DEV_ALIAS"));
        // The alias, the code name resolved from 1131 and the ZoneName all arrive as extras of the
        // dialog screen.
        assertEquals("Perimeter Burglary", intent.getStringExtra("ALARM_CODE_NAME"));
        assertEquals("Door", intent.getStringExtra("ALARM_SUB_DEV_NAME"));

        field.setLong(m_app, System.currentTimeMillis() - 20001);
        // A panel alarm whose related camera is the seeded DevType 4 device opens the fish-eye
        // screen instead of the dialog.
        receive(infoPush("InfoType", "S32|1", "DevId", "STR|PNL00001A", "AlarmEvent", "STR|1131",
                "RelateIpc", "STR|FSH00003C", "RelateChannel", "S32|2"));
        assertEquals(MaAlarmFishEyeActivity.class.getName(), shadowOf(m_app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenOffAndNetworkChange() {
        // Registered not exported: alarm actions only from this app, screen and network from the system
        assertTrue(shadowOf(m_app).getRegisteredReceivers().stream().anyMatch(w -> w.intentFilter.hasAction("ACTION_ALARM_XML")
                && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        MaApplication.setIsAppForeground(true);
        MaApplication.setIsLoadWeather(true);
        // Screen-off clears both the foreground flag and the weather flag that were set just
        // before.
        m_app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MaApplication.isAppForeground());
        assertFalse(MaApplication.isLoadWeather());

        m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Connectivity handling reaches the server asynchronously, so the test polls instead of
        // idling once.
        waitFor(() -> lastSent("ACTION_UPDATE_SERVER_INFO") != null);
        assertEquals(100, lastSent("ACTION_UPDATE_SERVER_INFO").getIntExtra("IT_ACCESS_TOKEN_UPDATE", 0));
        // m_server records each request by name, so the last GetServerInfo shows which custom id
        // was sent.
        assertEquals("S32|" + SharedPreferencesUtil.getLoginCustomId(), m_server.lastRequest("GetServerInfo").get("CustomId"));
    }
}
