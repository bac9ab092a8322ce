/*
 * Runs MaMainActivity with its MaAreaDevFragment against m_server. The helpers read the tree's
 * rows, tap them by name, and wait for a refresh's success toast. barrier asks for the share list
 * and waits for it at the server, so any request sent earlier has already arrived. The tests cover
 * the cached tree giving way to the server's, one refresh at a time, failures freeing the next
 * refresh, the pull-down timeout, and opening devices by type and state. They also cover the
 * shared alarm notification, a refused login, the ad slider and a one-time weather lookup.
 */
package com.quarevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.AppTestBase;
import com.MaApplication;
import com.activity.defense.MaMainActivity;
import com.database.MaDataBase;
import com.ndk.manage.NetManage;
import com.solverex.R;
import com.tech.custom.TreeNode;
import com.tech.struct.StructDocument;
import com.tech.xml.XmlDevice;
import com.util.PushUtil;
import com.util.SharedPreferencesUtil;
import com.view.CustomSliderView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import standin.CloudServer;

/**
 * The area tree, opening a device, no login, the ad slider and the weather on the main screen's
 * MaAreaDevFragment, against the server stand-in.
 */
public class AreaTreeTest extends AppTestBase {
    private final Application m_app = RuntimeEnvironment.getApplication();

    private static MaMainActivity start() {
        return Robolectric.buildActivity(MaMainActivity.class).setup().get();
    }

    // The main screen once the server's tree is shown
    private MaMainActivity loaded() {
        MaMainActivity activity = start();
        // start's automatic refresh gives the first success toast, so refreshed(0) waits for the
        // server's tree.
        refreshed(0);
        return activity;
    }

    private static MaAreaDevFragment fragment(MaMainActivity activity) {
        // The fragment is found by its container id and cast, so the main screen must hold
        // MaAreaDevFragment there.
        return (MaAreaDevFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    private String str(int s32ResId) {
        return m_app.getString(s32ResId);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String strAction, String strKey, int s32Value) {
        m_app.sendBroadcast(new Intent(strAction).putExtra(strKey, s32Value));
    }

    // Waits for the success toast of a refresh started now or already running
    private void refreshed(int s32ToastsBefore) {
        // Counting toasts shown before keeps an older success toast from ending the wait; the
        // newest toast must then be the success text.
        waitFor(() -> ShadowToast.shownToastCount() > s32ToastsBefore);
        assertEquals(str(R.string.setting_device_list_update_success), ShadowToast.getTextOfLatestToast());
    }

    // Node names of the tree's rows (DevId for a device)
    private static List<String> rows(ListView lv) {
        List<String> list = new ArrayList<>();
        // The null check gives an empty list while the tree has no adapter yet.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            list.add(((TreeNode) lv.getAdapter().getItem(i)).getName());
        }
        return list;
    }

    private static void tap(ListView lv, String strName) {
        int s32Row = rows(lv).indexOf(strName);
        // Performs the tap with a null view, at the row whose node has this name.
        lv.performItemClick(null, s32Row, s32Row);
    }

    private static String screen(Intent intent) {
        // Keeps only the simple class name, for example "com.activity.defense.MaMainActivity"
        // becomes "MaMainActivity"; a null intent gives null, so assertNull checks work on it.
        return intent == null ? null : intent.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    private static Object devId(Intent intent) {
        // The device's fields travel as a serializable HashMap under IT_HMDATA.
        return ((HashMap<?, ?>) intent.getSerializableExtra("IT_HMDATA")).get("DevId");
    }

    private static String text(MaMainActivity activity, int s32Id) {
        return ((TextView) activity.findViewById(s32Id)).getText().toString();
    }

    // Asks for the others-share list and waits for it at the server: all sent before is there too
    private void barrier() {
        HashMap<String, String> hmShare = m_server.lastRequest("GetShareDevList");
        // A share notification of type 4 makes the screen ask for GetShareDevList, which gives a
        // fresh request object to wait for.
        send("ACTION_SHARE_NOTIFICATION", "IT_SHARE_NOTIFICATION_TYPE", 4);
        waitFor(() -> m_server.lastRequest("GetShareDevList") != hmShare);
    }

    private static HashMap<String, Object> map(String... arrayKeyValue) {
        HashMap<String, Object> hm = new HashMap<>();
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < arrayKeyValue.length; i += 2) {
            hm.put(arrayKeyValue[i], arrayKeyValue[i + 1]);
        }
        return hm;
    }

    @Test
    public void areaTreeShowsTheCacheThenTheServersListAndSavesIt() {
        MaDataBase dataBase = new MaDataBase();
        // Area 7 with one device under it goes into the database before start, so the cached tree
        // shows before the server answers.
        dataBase.insertAreaInfo(new ArrayList<>(List.of(map("NodeId", "7", "ParentId", "0", "NodeName", "Cached area"))));
        dataBase.insertDeviceInfo(new ArrayList<>(List.of(map("DevId", "OLD00009Z", "DevType", "1", "DevState", "1", "ParentId", "7"))));
        MaMainActivity activity = start();
        ListView lv = activity.findViewById(R.id.lv_area_dev);
        assertEquals(List.of("Cached area", "OLD00009Z"), rows(lv));
        refreshed(0);
        // After the refresh the server's tree replaces the cache: three areas and five devices,
        // each device listed under its area.
        assertEquals(List.of("Home", "Living room", "PNL00001A", "IPC00002B", "Bedroom", "FSH00003C", "WFP00004D", "VID00005E"), rows(lv));
        // OffPos S32|0 means the device list is asked from its start.
        assertEquals("S32|0", m_server.lastRequest("GetDevList").get("OffPos"));
        assertEquals(5, MaApplication.getMainDevList().size());
        // Both the in-memory list and the database now hold the server's five devices and three
        // areas, with the cached ones gone.
        assertEquals(5, new MaDataBase().fetchDeviceAllData().size());
        assertEquals(3, new MaDataBase().fetchAreaAllData().size());
        // The jurisdiction data is saved later than the toast, so it is waited for.
        waitFor(() -> SharedPreferencesUtil.getJurisdictionData().startsWith("1111111111000"));
    }

    @Test
    public void broadcastsRefreshOneAtATimeAndAlarmStatusRedraws() {
        MaMainActivity activity = loaded();
        // Each trigger is an action, an extra key and an int value; the first trigger's key is
        // empty.
        String[][] arrayTrigger = {{"ACTION_UPDATE_MAIN_DEV_LIST", "", "0"}, {"ACTION_SHARE_NOTIFICATION", "IT_SHARE_NOTIFICATION_TYPE", "2"},
                {"ACTION_SHARE_NOTIFICATION", "IT_SHARE_NOTIFICATION_TYPE", "3"}, {"ACTION_UPDATE_SERVER_INFO", "IT_ACCESS_TOKEN_UPDATE", "100"}};
        for (String[] trigger : arrayTrigger) {
            int s32Toasts = ShadowToast.shownToastCount();
            send(trigger[0], trigger[1], Integer.parseInt(trigger[2]));
            // Each trigger waits for its own success toast before the next, so the four refreshes
            // never overlap.
            refreshed(s32Toasts);
            // OffPos counts what arrived in this refresh only
            assertEquals(trigger[0], "S32|0", m_server.lastRequest("GetDevList").get("OffPos"));
        }
        // An alarm status change redraws the tree
        int[] arrayChanged = {0};
        ListView lv = activity.findViewById(R.id.lv_area_dev);
        // Counts onChanged calls on the tree's adapter.
        lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                arrayChanged[0]++;
            }
        });
        send("ACTION_UPDATE_ALARM_STATUS", "AlarmStatus", 3);
        idle();
        // One alarm status broadcast gives exactly one redraw.
        assertEquals(1, arrayChanged[0]);
        // A refresh asked while one runs asks nothing (it would carry the other account)
        fragment(activity).reqUpdateDeviceList();
        // The account changes while the first refresh is still running, so a second GetAreaList
        // would carry "friend"; the barrier proves none was sent.
        SharedPreferencesUtil.saveAccount("friend");
        send("ACTION_UPDATE_MAIN_DEV_LIST", "", 0);
        barrier();
        assertEquals("STR|demo", m_server.lastRequest("GetAreaList").get("Account"));
    }

    @Test
    public void failedDeviceListToastsAndFreesTheNextRefresh() {
        MaMainActivity activity = loaded();
        // The area list goes out as demo, the device list (asked from its reply) as an unknown account
        fragment(activity).reqUpdateDeviceList();
        SharedPreferencesUtil.saveAccount("nobody");
        // The device list sent as "nobody" is refused, giving the login_fail toast.
        waitFor(() -> str(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
        SharedPreferencesUtil.saveAccount("demo");
        int s32Toasts = ShadowToast.shownToastCount();
        // After the failure this broadcast must start a full refresh, so the failed refresh left
        // no running state behind.
        send("ACTION_UPDATE_MAIN_DEV_LIST", "", 0);
        refreshed(s32Toasts);
    }

    @Test
    public void areaListShortOfItsTotalOrRefusedIsNotKeptAndFreesTheNextRefresh() throws Exception {
        MaMainActivity activity = loaded();
        // Refused by the server: the failure toast, then the next refresh runs
        SharedPreferencesUtil.saveAccount("nobody");
        // Here the area list itself goes out as "nobody" and is refused.
        fragment(activity).reqUpdateDeviceList();
        waitFor(() -> str(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
        SharedPreferencesUtil.saveAccount("demo");
        int s32Toasts = ShadowToast.shownToastCount();
        send("ACTION_UPDATE_MAIN_DEV_LIST", "", 0);
        refreshed(s32Toasts);

        // The last GetDevList is kept by reference to prove that no device list follows the short
        // area list.
        HashMap<String, String> hmDevList = m_server.lastRequest("GetDevList");
        // The reply claims a Total of 4 areas but carries only one.
        String strXml = "<Root><Pat><GetAreaList><Err>00</Err><Total>S32|4</Total><Ln><L><NodeId>S32|9</NodeId>"
                + "<ParentId>S32|0</ParentId><NodeName>STR|Attic</NodeName></L></Ln></GetAreaList></Pat></Root>";
        Document document = XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(strXml.getBytes(StandardCharsets.UTF_8)));
        // Reflection reaches the private m_handler, so the reply arrives as NetManage would
        // deliver it, with MSG_XML_REPLY and the document's labels.
        Field field = MaAreaDevFragment.class.getDeclaredField("m_handler");
        field.setAccessible(true);
        ((Handler) field.get(fragment(activity))).obtainMessage(NetManage.MSG_XML_REPLY,
                new StructDocument(document, XmlDevice.getXmlLabel(document))).sendToTarget();
        // Draining async tasks lets any parsing finish, and the barrier then shows that no request
        // followed.
        drainAsyncTasks();
        barrier();
        // The same GetDevList object and the three earlier areas show that the short list was
        // dropped and not saved.
        assertSame(hmDevList, m_server.lastRequest("GetDevList"));
        assertEquals(3, MaApplication.getMainAreaList().size());
    }

    @Test
    public void pullDownRefreshGivesUpAfterTenSeconds() throws Exception {
        MaMainActivity activity = loaded();
        SwipeRefreshLayout srl = activity.findViewById(R.id.srl_area_dev);
        pullDownWithNoServer(srl);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // After 9900 ms the spinner still runs; 100 ms more reaches 10 s and it stops.
        looper.idleFor(Duration.ofMillis(9900));
        assertTrue(srl.isRefreshing());
        looper.idleFor(Duration.ofMillis(100));
        assertFalse(srl.isRefreshing());
        // The timeout let the next refresh ask again
        m_server = CloudServer.start(0, 0);
        pointSettingsAt(m_server);
        send("ACTION_UPDATE_MAIN_DEV_LIST", "", 0);
        refreshed(ShadowToast.shownToastCount());
    }

    @Test
    public void tapOpensTheDeviceOncePerSecondWithANetwork() throws Exception {
        MaMainActivity activity = loaded();
        ListView lv = activity.findViewById(R.id.lv_area_dev);
        tap(lv, "PNL00001A");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The panel's row opens this screen, with its DevId in IT_HMDATA.
        assertEquals("MaB2cIndexNewActivity", screen(intent));
        assertEquals("PNL00001A", devId(intent));
        tap(lv, "IPC00002B");
        // A second tap within a second opens nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After more than a second the timing guard passes, but with no active network the tap is
        // still refused, with a toast.
        Thread.sleep(1100);
        shadowOf((ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(lv, "IPC00002B");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(str(R.string.alert_network_connect_fail), ShadowToast.getTextOfLatestToast());
    }

    // Opens a device as the alarm's device: the tap's way without its guard
    private static Intent open(MaMainActivity activity, long s64Type, int s32State) {
        // The main list becomes a single device with DevId "DEV" plus its type, the given type and
        // state, under parent 1.
        MaApplication.setMainDevList(new ArrayList<>(List.of(map("DevId", "DEV" + s64Type,
                "DevType", String.valueOf(s64Type), "DevState", String.valueOf(s32State), "ParentId", "1"))));
        MaApplication.setAlarmDevId("DEV" + s64Type);
        // With the alarm flag set and the alarm device named, gotoAlarmDevActivity opens that
        // device as a tap would.
        MaApplication.setIsGoToAlarmDevActivity(true);
        fragment(activity).gotoAlarmDevActivity();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent choose(MaMainActivity activity, int s32ViewId, int s32Item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks an option in the latest dialog; when s32Item is 0 or more it also picks that item
        // in the list dialog the click opened, and -1 skips this.
        dialog.findViewById(s32ViewId).performClick();
        if (s32Item >= 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(s32Item);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachDeviceTypeOpensItsScreenAndOfflineOnesOfferWifiSetup() {
        MaMainActivity activity = loaded();
        // Screens (without "Activity") of the types 1 to 18
        String[] arrayScreen = {"MaB2cIndexNew", "MaB2cIndex7688New", "GsS2", "MaFishEyeEx", "MaIpcVideo", "MaSmartRemote",
                "MaSmartGateway", "MaSmartAccess", "MaAndroidHostMain", "GdMain", "MaHiFiHostCtrlNew", "MaHiFiMiniHostCtrlNew",
                "MaB2cIndexNew", "HbB2cIndexNew", "MaIpcVideoEasy", "MaB2cIndexNew", "MaVideo", "MaVideo"};
        for (int i = 0; i < arrayScreen.length; i++) {
            // Each type i+1 is online (state 1) and must open arrayScreen[i] plus "Activity"; for
            // i = 0, type 1 opens "MaB2cIndexNewActivity".
            assertEquals("type " + (i + 1), arrayScreen[i] + "Activity", screen(open(activity, i + 1, 1)));
        }
        // Offline type 16 opens nothing but a setup dialog, and its tv_smart option with item 0
        // leads to MaWifiSmartConfigActivity.
        assertNull(open(activity, 16, 0));
        assertEquals("MaWifiSmartConfigActivity", screen(choose(activity, R.id.tv_smart, 0)));
        open(activity, 16, 0);
        assertEquals("MaApConfigColorHostActivity", screen(choose(activity, R.id.tv_ap, 1)));
        open(activity, 11, 0);
        assertEquals("MaWifiSmartConfigEsptouchActivity", screen(choose(activity, R.id.tv_smart, 1)));
        open(activity, 17, 0);
        // For type 17 the fish eye AP option opens its screen directly, so no list item is picked.
        assertEquals("MaApConfigFishEye265Activity", screen(choose(activity, R.id.tv_fish_eye_ap, -1)));
        // Offline type 5 gets no setup dialog, only the offline toast.
        assertNull(open(activity, 5, 0));
        assertEquals(str(R.string.all_dev_offline), ShadowToast.getTextOfLatestToast());
    }

    // Two alarms of two devices share the one notification: its tap opens the newest alarm's device
    @Test
    public void notificationTapOpensTheAlarmsDevice() throws Exception {
        PushUtil.showPushNotification("PNL00001A", "Front panel", "Alarm", "");
        PushUtil.showPushNotification("IPC00002B", "Hall camera", "Alarm", "");
        NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both alarms share one notification, so the first entry is it; its content intent opens
        // the main screen.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        idle();
        Intent intentMain = shadowOf(m_app).getNextStartedActivity();
        assertEquals("MaMainActivity", screen(intentMain));
        MaMainActivity activity = Robolectric.buildActivity(MaMainActivity.class, intentMain).setup().get();
        // The main screen opens the newest alarm's device asynchronously after setup, so the test
        // waits for a started activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("MaIpcVideoActivity", screen(intent));
        assertEquals("IPC00002B", devId(intent));
        // Opening the alarm's device clears the flag, so it is not opened twice.
        assertFalse(MaApplication.isGoToAlarmDevActivity());
    }

    // The password was changed on another phone: the app server refuses the connection's Login
    @Test
    public void noLoginTurnsPushOffAndExitsToTheSplashScreen() {
        // The saved password no longer matches the server's, so the connection's Login is refused.
        SharedPreferencesUtil.savePassword("changed");
        MaMainActivity activity = start();
        // Before the dialog is checked, a PushEnable with PushEn "BOL|F" must have reached the
        // server, turning push off.
        waitFor(() -> m_server.lastRequest("PushEnable") != null && "BOL|F".equals(m_server.lastRequest("PushEnable").get("PushEn")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.login_no_login), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog finishes the main screen and starts the splash screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals("MaSplashActivity", screen(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void adSliderShowsTheStandInsPictures() {
        MaMainActivity activity = start();
        CustomSliderView slider = activity.findViewById(R.id.custom_slider_view);
        // The slider becomes visible only after its pictures load, and its first child must then
        // hold a drawable.
        waitFor(() -> slider.getVisibility() == View.VISIBLE);
        assertTrue(((ImageView) slider.getChildAt(0)).getDrawable() != null);
    }

    private static Location location(double dLat, double dLng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(dLat);
        location.setLongitude(dLng);
        // The elapsed time is set to now, so the location carries a current timestamp.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void locationFixShowsTheWeatherOnce() throws Exception {
        shadowOf(m_app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
        // Coarse location permission and an enabled network provider let the screen receive the
        // simulated location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Clearing the loaded flag lets this start look the weather up.
        MaApplication.setIsLoadWeather(false);
        MaMainActivity activity = start();
        shadowOf(locationManager).simulateLocation(location(39.80, -89.64));
        // The temperature, city and weather text all come from the server's reply for the first
        // location.
        waitFor(() -> text(activity, R.id.tv_temperature).equals("21\u2103"));
        assertEquals("Springfield", text(activity, R.id.tv_address));
        assertEquals("Cloudy", text(activity, R.id.tv_weather));
        // A later fix looks nothing up (a lookup would show its city)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(locationManager).simulateLocation(location(40.71, -74.01));
        drainAsyncTasks();
        assertEquals("Springfield", text(activity, R.id.tv_address));
    }
}
