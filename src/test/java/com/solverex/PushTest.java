/*
 * Tests the push path. PushUtil.startMeiAnPush starts PushService and schedules a repeating alarm
 * that restarts it. The service logs in to m_server over TCP with the saved settings, and pushed
 * alarm messages become ACTION_ALARM_XML broadcasts while the app is alive, or notifications when
 * it is not. setUp seeds devices and turns on the alarm dialog and the push switch. Tests then
 * wait on started services, scheduled alarms, pushes accepted for "demo" and broadcasts. Other
 * tests cover the boot receiver, PushUtil's start and stop calls, and how getAlarmInfo builds
 * alarm details from XML and JSON intents.
 */
package com.solverex;

import static com.AlarmReceiverTest.infoPush;
import static com.AlarmReceiverTest.seedDevices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.AppTestBase;
import com.MaApplication;
import com.activity.defense.MaAlarmVideoActivity;
import com.activity.defense.MaDeviceAlarmDialogActivity;
import com.activity.defense.MaMainActivity;
import com.tech.struct.StructAlarmInfo;
import com.tech.xml.XmlDevice;
import com.util.DeviceUuidFactory;
import com.util.PushUtil;
import com.util.SharedPreferencesUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppTask;

/** The push connection (PushService, PushUtil, BootReceiver) and alarms pushed by the stand-in. */
public class PushTest extends AppTestBase {
    private Application m_app;
    /**
     * The shadow's scheduled alarms show whether the polling alarm is set.
     */
    private ShadowAlarmManager m_alarmManager;

    @Before
    public void setUp() {
        m_app = RuntimeEnvironment.getApplication();
        m_alarmManager = shadowOf((AlarmManager) m_app.getSystemService(Context.ALARM_SERVICE));
        seedDevices();
        MaApplication.setIsShowAlarmDialog(true);
        SharedPreferencesUtil.savePushSwitch(true);
    }

    // Statics outlive the test: leave no pending alarm device behind
    @After
    public void tearDown() {
        MaApplication.setIsGoToAlarmDevActivity(false);
        MaApplication.setAlarmDevId(null);
    }

    private static String alarm(String strAlarmId, String strDevId, String... kv) {
        // Puts the fixed InfoType, AlarmId and DevId pairs first, then the caller's pairs, into
        // the key/value list for infoPush. Example: alarm("A-2", "PNL00001A", "AlarmEvent",
        // "STR|1131") gives 8 strings.
        String[] array = new String[kv.length + 6];
        System.arraycopy(new String[]{"InfoType", "S32|1", "AlarmId", "STR|" + strAlarmId, "DevId", "STR|" + strDevId}, 0, array, 0, 6);
        System.arraycopy(kv, 0, array, 6, kv.length);
        return infoPush(array);
    }

    // Waits until startMeiAnPush's task has started the service and its polling alarm
    private Intent awaitPushStarted() {
        // Both the started-service intent and the alarm must be present. getNextStartedService
        // then consumes the intent, so later calls see only newer starts.
        waitFor(() -> shadowOf(m_app).peekNextStartedService() != null && !m_alarmManager.getScheduledAlarms().isEmpty());
        return shadowOf(m_app).getNextStartedService();
    }

    // Starts push the way the app does: startMeiAnPush, then the service it asked for
    private PushService startPush() {
        PushUtil.startMeiAnPush();
        // Robolectric does not run a service when startService is called, so the test builds it
        // from the intent the app asked for and runs onStartCommand itself.
        return Robolectric.buildService(PushService.class, awaitPushStarted()).create().startCommand(0, 1).get();
    }

    // Pushes once the push client is logged in
    private void push(String strMessage) {
        // m_server.push returns how many clients took the message; retrying until it is 1 waits
        // for the client's login to finish.
        waitFor(() -> m_server.push("demo", strMessage) == 1);
    }

    private List<Intent> alarmBroadcasts() {
        // Only alarm broadcasts count; other broadcasts the app sends are skipped.
        return shadowOf(m_app).getBroadcastIntents().stream()
                .filter(i -> "ACTION_ALARM_XML".equals(i.getAction())).collect(Collectors.toList());
    }

    private void setAppAlive() {
        ActivityManager am = (ActivityManager) m_app.getSystemService(Context.ACTIVITY_SERVICE);
        // One app task makes the app count as alive, which routes alarms to broadcasts instead of
        // notifications.
        shadowOf(am).setAppTasks(Collections.singletonList(ShadowAppTask.newInstance()));
    }

    @Test
    public void loggedInPushAlarmReachesAliveAppOncePerAlarmId() {
        setAppAlive();
        startPush();
        String strAlarm = alarm("A-1", "PNL00001A", "Alias", "STR|Front panel", "AlarmEvent", "STR|1131", "Area", "S32|1");
        push(strAlarm);
        HashMap<String, String> hmLogin = m_server.lastRequest("Login");
        assertEquals("STR|demo", hmLogin.get("Account"));
        assertEquals("PWD|123456", hmLogin.get("Psw"));
        assertEquals("BOL|T", hmLogin.get("PushEn"));
        assertEquals("STR|" + DeviceUuidFactory.getDeviceUuid(), hmLogin.get("IdentityId"));
        // The second A-1 push has an AlarmId already seen, so three pushes produce only two
        // broadcasts.
        push(strAlarm);
        push(alarm("A-2", "PNL00001A", "AlarmEvent", "STR|1131"));
        waitFor(() -> alarmBroadcasts().size() == 2);
        assertTrue(alarmBroadcasts().get(0).getStringExtra("IT_ALARM_INFO").contains("A-1"));
        assertTrue(alarmBroadcasts().get(1).getStringExtra("IT_ALARM_INFO").contains("A-2"));
        // MaApplication's receiver shows it
        Intent intent = shadowOf(m_app).getNextStartedActivity();
        assertEquals(MaDeviceAlarmDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Perimeter Burglary", intent.getStringExtra("ALARM_CODE_NAME"));
    }

    @Test
    public void alarmWhileAppNotAliveIsNotifiedAndTapOpensItsDevice() {
        // No app task is set here, so the app counts as not alive.
        startPush();
        push(alarm("B-1", "IPC00002B", "Alias", "STR|Hall camera", "AlarmEvent", "STR|1131",
                "SubDevName", "STR|Door", "Channel", "S32|1"));
        NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Perimeter Burglary", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification text joins the device alias and the sub-device name with three spaces.
        assertEquals("Hall camera   Door", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(alarmBroadcasts().isEmpty());
        // The alarm also starts MaAlarmVideoActivity directly, and getAlarmInfo can read the alarm
        // back from that intent.
        Intent intent = shadowOf(m_app).getNextStartedActivity();
        assertEquals(MaAlarmVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Hall camera", PushUtil.getAlarmInfo(intent).getAlarmDevAlias());

        Intent intentClick = shadowOf(notification.contentIntent).getSavedIntent();
        // Sending the notification's saved intent stands for a tap: the receiver stores the device
        // id and the go-to flag in MaApplication and opens MaMainActivity. tearDown clears both
        // statics.
        m_app.sendBroadcast(intentClick);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IPC00002B", MaApplication.getAlarmDevId());
        assertTrue(MaApplication.isGoToAlarmDevActivity());
        assertEquals(MaMainActivity.class.getName(), shadowOf(m_app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedLoginStopsPushAndPolling() {
        // The saved password is not the one the server accepts, so login fails; the service then
        // stops itself and the polling alarm is cancelled.
        SharedPreferencesUtil.savePassword("wrong");
        startPush();
        waitFor(() -> m_alarmManager.getScheduledAlarms().isEmpty());
        Intent intent = shadowOf(m_app).getNextStoppedService();
        assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
        assertEquals("PWD|wrong", m_server.lastRequest("Login").get("Psw"));
    }

    @Test
    public void restartWithNullIntentLogsInFromSavedSettingsOnce() {
        PushService service = Robolectric.buildService(PushService.class).create().get();
        // A null intent, as on a restart by the system, makes the service read the account and
        // password from saved settings.
        service.onStartCommand(null, 0, 1);
        // The push only succeeds once logged in, so this waits for the Login request.
        push("{}");
        assertEquals("STR|demo", m_server.lastRequest("Login").get("Account"));
        assertEquals("PWD|123456", m_server.lastRequest("Login").get("Psw"));
        // A second restart keeps the one connection, and destroy closes it
        service.onStartCommand(null, 0, 2);
        service.onDestroy();
        // After onDestroy no client takes the push, so the count falls to 0.
        waitFor(() -> m_server.push("demo", "{}") == 0);
    }

    @Test
    public void bootStartsPushWithPollingAndTheSwitchesStartAndStopIt() throws Exception {
        // The boot receiver starts push from saved settings, with the same service intent and
        // alarm as startMeiAnPush.
        m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = awaitPushStarted();
        assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("IT_PUSH_ENABLE", false));
        assertEquals(m_server.getTcpPort(), intent.getIntExtra("IT_PUSH_PORT", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = m_alarmManager.getScheduledAlarms().get(0);
        // The alarm repeats every 60000 ms and its operation restarts PushService.
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(PushService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The stop and the cancel happen within the call, so they are checked without waiting.
        PushUtil.destroyPushService();
        assertEquals(PushService.class.getName(), shadowOf(m_app).getNextStoppedService().getComponent().getClassName());
        assertTrue(m_alarmManager.getScheduledAlarms().isEmpty());

        PushUtil.setupPushService();
        awaitPushStarted();

        // Not again while it runs, and not without auto login
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(m_app, PushService.class);
        ActivityManager am = (ActivityManager) m_app.getSystemService(Context.ACTIVITY_SERVICE);
        // A running PushService in the service list makes startMeiAnPush skip the start;
        // drainAsyncTasks lets its background task finish before the next step.
        shadowOf(am).setServices(Collections.singletonList(info));
        PushUtil.startMeiAnPush();
        drainAsyncTasks();
        shadowOf(am).setServices(Collections.emptyList());
        SharedPreferencesUtil.saveAutoLogin(false);
        PushUtil.startMeiAnPush();
        drainAsyncTasks();
        // Neither call started the service. The start from setupPushService was already consumed
        // by awaitPushStarted.
        assertNull(shadowOf(m_app).getNextStartedService());
    }

    @Test
    public void alarmInfoFromXmlWithUtcTimeAndFromJson() {
        String strXml = alarm("C-1", "PNL00001A", "Alias", "STR|Front panel", "AlarmEvent", "STR|1131",
                "SubDevName", "STR|Door", "AlarmTime", "STR|2024-01-15 08:30:00", "Zone", "S32|5",
                "RelateIpc", "STR|IPC00002B", "RelateChannel", "S32|2", "Channel", "S32|7");
        Intent intent = new Intent();
        intent.putExtra("IT_ACTION", "ACTION_ALARM_XML");
        // Builds IT_HMDATA the way an XML push is handled: parse the stream to a document, then
        // parseThird.
        intent.putExtra("IT_HMDATA", XmlDevice.parseThird(XmlDevice.parseInStreamToDoc(
                new ByteArrayInputStream(strXml.getBytes(StandardCharsets.UTF_8)))));
        TimeZone timeZone = TimeZone.getDefault();
        try {
            // With server version 1003 the alarm time is read as UTC and shown in the default
            // zone: 08:30:00 at GMT+08:00 becomes 16:30:00. With 1002 it stays as sent. The
            // finally block restores the zone for later tests.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
            SharedPreferencesUtil.saveServerVersion(1003);
            StructAlarmInfo stInfo = PushUtil.getAlarmInfo(intent);
            assertEquals("2024-01-15 16:30:00", stInfo.getAlarmTime());
            assertEquals("PNL00001A", stInfo.getAlarmDevId());
            assertEquals("Front panel", stInfo.getAlarmDevAlias());
            assertEquals("Door", stInfo.getAlarmSubDevAlias());
            assertEquals("Perimeter Burglary", stInfo.getAlarmCodeName());
            assertEquals(5, stInfo.getZoneNum());
            assertEquals("IPC00002B", stInfo.getRelateIpcId());
            // RelateChannel supplies the relate channel (2), not Channel (7).
            assertEquals(2, stInfo.getRelateCh());
            SharedPreferencesUtil.saveServerVersion(1002);
            assertEquals("2024-01-15 08:30:00", PushUtil.getAlarmInfo(intent).getAlarmTime());
        } finally {
            TimeZone.setDefault(timeZone);
        }

        intent = new Intent();
        intent.putExtra("IT_ACTION", "ACTION_ALARM_JSON");
        intent.putExtra("IT_ALARM_INFO", "{\"aid\":\"C-2\",\"id\":\"PNL00001A\",\"s\":\"1401\",\"vid\":\"\",\"c\":-1,\"n\":\"Key fob\",\"z\":2}");
        StructAlarmInfo stInfo = PushUtil.getAlarmInfo(intent);
        // The JSON carries no alias, so it is looked up by the device id.
        assertEquals("Front panel", stInfo.getAlarmDevAlias());
        assertEquals("Disarmed", stInfo.getAlarmCodeName());
        assertEquals("Key fob", stInfo.getAlarmSubDevAlias());
        assertEquals(2, stInfo.getZoneNum());
        assertEquals("PNL00001A", stInfo.getRelateIpcId());
        assertEquals(-1, stInfo.getRelateCh());
    }
}
