/*
 * Robolectric tests of MaAssignDeviceActivity, each opening the screen through start with a device
 * id extra. The first runs a full assignment with a simulated GPS location, a fixed geocoder
 * answer and a picked start time, and checks the PreDistribute request the server recorded. The
 * second covers the refusal for a missing user id and the server's refusal of a device it does not
 * hold. The third covers the base screen's title and back button, and how foreground state opens
 * and closes the network connection.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.AppTestBase;
import com.MaApplication;
import com.ndk.manage.NetManage;
import com.solverex.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Assigning a device (MaAssignDeviceActivity, PreDistribute), and the base screen (MaBaseFragmentActivity) through it. */
public class AssignDeviceTest extends AppTestBase {
    /** Every Geocoder answers with this address (ShadowGeocoder keeps its answer per instance). */
    @Implements(Geocoder.class)
    public static class ShadowFixedGeocoder {
        /**
         * Ignores the coordinates and the limit and always returns one two-line address, which the
         * screen joins into a single line.
         */
        @Implementation
        protected List<Address> getFromLocation(double dLat, double dLng, int s32Max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            address.setAddressLine(1, "Springfield");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = ShadowFixedGeocoder.class)
    public void assignSendsTheFormWithPickedTimeAndLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // The values are chosen so that their text forms, 21.5 and 113.25, can be compared exactly
        // as strings.
        location.setLatitude(21.5);
        location.setLongitude(113.25);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Gives this location to the shadow LocationManager before the screen starts.
        shadowOf(locationManager).simulateLocation(location);

        ActivityController<MaAssignDeviceActivity> controller = start("PNL00001A");
        MaAssignDeviceActivity activity = controller.get();
        TextView tvLatitude = activity.findViewById(R.id.tv_device_latitude);
        // Locating is asynchronous, so the looper runs until the latitude view shows the location.
        waitFor(() -> "21.5".equals(tvLatitude.getText().toString()));

        // Left and come back: a tap on the latitude locates anew
        controller.pause().stop().restart().resume();
        // A copy with a new latitude, so the second location differs from the first and the view
        // has to change.
        location = new Location(location);
        location.setLatitude(22.5);
        shadowOf(locationManager).simulateLocation(location);
        tvLatitude.performClick();
        waitFor(() -> "22.5".equals(tvLatitude.getText().toString()));
        assertEquals("113.25", ((TextView) activity.findViewById(R.id.tv_device_longitude)).getText().toString());
        // The two address lines come back joined by a comma and a space.
        assertEquals("1 Main St, Springfield", text(activity, R.id.et_device_installation_address));

        ((EditText) activity.findViewById(R.id.et_user_id)).setText(" owner1 ");
        ((EditText) activity.findViewById(R.id.et_user_email)).setText("o@example.com");
        ((EditText) activity.findViewById(R.id.et_device_contacts2_phone_number)).setText("555");

        // 2024-02-29 08:05 picked in the time dialog
        activity.findViewById(R.id.tv_open_time).performClick();
        // The pickers live in the latest dialog, the one the tap just opened; DatePicker months
        // count from 0, so 1 means February.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(2024, 1, 29);
        TimePicker timePicker = dialog.findViewById(R.id.timepicker);
        // Setting hour 20 in the 12-hour view checks that the stored time is still 20 in 24-hour
        // form.
        timePicker.setIs24HourView(false);
        timePicker.setHour(20);
        timePicker.setMinute(5);
        dialog.findViewById(R.id.btn_confirm_time).performClick();
        assertFalse(dialog.isShowing());
        String strOpen = text(activity, R.id.tv_open_time);
        // No seconds are picked, so the pattern accepts any second from 00 to 59, and the same
        // text must then reach the request.
        assertTrue(strOpen, strOpen.matches("2024-02-29 20:05:[0-5]\\d"));

        activity.findViewById(R.id.btn_right).performClick();
        // A successful reply finishes the screen, so waiting for the finish means the request was
        // answered.
        waitFor(activity::isFinishing);
        HashMap<String, String> hmReq = m_server.lastRequest("PreDistribute");
        assertEquals("STR|demo", hmReq.get("ReqAccount"));
        assertEquals("STR|PNL00001A", hmReq.get("DevId"));
        // The spaces typed around the user id are trimmed before sending.
        assertEquals("STR|owner1", hmReq.get("DevOwnerId"));
        // StartTime must equal the shown text exactly, seconds included.
        assertEquals("STR|" + strOpen, hmReq.get("StartTime"));
        assertEquals("STR|o@example.com", hmReq.get("Email"));
        assertEquals("STR|555", hmReq.get("LinkMan2Mobile"));
        assertEquals("STR|1 Main St, Springfield", hmReq.get("DevLocation"));
        assertEquals("STR|22.5", hmReq.get("Latitude"));
        assertEquals("STR|113.25", hmReq.get("Longitude"));
        assertEquals(activity.getString(R.string.two_area_dev_group_assign_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assignWithoutAccountSendsNothingAndAFailureKeepsTheForm() throws InterruptedException {
        MaAssignDeviceActivity activity = start("UNKNOWN99").get();
        // With the user id empty, the tap only shows a hint toast: no progress dialog appears, and
        // 300 ms later no request has reached the server.
        activity.findViewById(R.id.btn_right).performClick();
        assertEquals(activity.getString(R.string.register_null_hint), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        Thread.sleep(300);
        assertNull(m_server.lastRequest("PreDistribute"));

        // The server refuses a device it does not hold
        ((EditText) activity.findViewById(R.id.et_user_id)).setText("owner1");
        // This time a request is sent for a device id the server has no record of, and its failure
        // reply produces the generic failure toast.
        activity.findViewById(R.id.btn_right).performClick();
        String strFail = activity.getString(R.string.all_ctrl_fail);
        waitFor(() -> strFail.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("STR|owner1", m_server.lastRequest("PreDistribute").get("DevOwnerId"));
        // After the failure the screen stays open and keeps what was typed.
        assertFalse(activity.isFinishing());
        assertEquals("owner1", text(activity, R.id.et_user_id));
    }

    @Test
    public void baseScreenTitleBackAndNetworkFollowForeground() {
        MaApplication.setIsAppForeground(false);
        // The connection is closed first, so any connected state seen later must come from the
        // screen's resume.
        NetManage.getSingleton().close();
        ActivityController<MaAssignDeviceActivity> controller = start("PNL00001A");
        MaAssignDeviceActivity activity = controller.get();
        assertEquals(activity.getString(R.string.two_area_dev_group_add_steward), text(activity, R.id.tv_title));
        // First resume in the foreground: network up
        assertTrue(MaApplication.isAppForeground());
        waitFor(NetManage.getSingleton()::isConnected);

        // The app goes to the background: network down
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), android.os.Process.myPid(), null);
        // IMPORTANCE_CACHED for this process makes the app look as if it is in the background when
        // the screen stops.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        controller.pause().stop();
        assertFalse(MaApplication.isAppForeground());
        assertFalse(NetManage.getSingleton().isConnected());

        // Back finishes and clears the reply handler
        controller.restart().resume();
        activity.findViewById(R.id.tv_back).performClick();
        assertTrue(activity.isFinishing());
        // Back also requests the slide-left-in enter animation.
        assertEquals(R.anim.slide_left_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        // ReflectionHelpers reads NetManage's private handler field, which back must leave null.
        assertNull(ReflectionHelpers.getField(NetManage.getSingleton(), "m_handler"));
    }

    private static ActivityController<MaAssignDeviceActivity> start(String strDevId) {
        // Passes the device id as IT_DEV_ID and runs the activity through create, start and
        // resume.
        return Robolectric.buildActivity(MaAssignDeviceActivity.class,
                new android.content.Intent().putExtra("IT_DEV_ID", strDevId)).setup();
    }

    private static String text(android.app.Activity activity, int s32Id) {
        return ((TextView) activity.findViewById(s32Id)).getText().toString();
    }
}
