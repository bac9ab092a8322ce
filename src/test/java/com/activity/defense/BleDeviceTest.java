/*
 * Drives MaBleDeviceActivity against a CRPBleClient preset with one wristband MAC and battery
 * level. It checks that the screen shows both values, and that confirming the unbind dialog clears
 * the saved MAC and starts MaMainActivity. It also checks that the screen finishes at once when
 * the saved MAC is empty.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.AppTestBase;
import com.crrepa.ble.CRPBleClient;
import com.solverex.R;
import com.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The wristband screen over the simulated wristband. */
public class BleDeviceTest extends AppTestBase {
    private static final String MAC = "C1:00:00:00:00:42";

    @Test
    public void wristbandScreenShowsMacAndBatteryAndUnbinds() {
        // The client reports this MAC with 76 as the battery, so the expected text is the quantity
        // label followed by "76%".
        CRPBleClient.setWristband(MAC, 76);
        SharedPreferencesUtil.saveWristbandMac(MAC);
        // The main screen is below, as when the user came from it
        Robolectric.buildActivity(MaMainActivity.class).setup();
        MaBleDeviceActivity activity = Robolectric.buildActivity(MaBleDeviceActivity.class).setup().get();
        assertEquals(MAC, ((TextView) activity.findViewById(R.id.tv_mac)).getText().toString());
        TextView tvBattery = activity.findViewById(R.id.tv_battery);
        String strBattery = activity.getString(R.string.live_health_electric_quantity) + "76%";
        // The battery text can arrive after setup, so the test waits for it instead of asserting
        // straight away.
        waitFor(() -> strBattery.equals(tvBattery.getText().toString()));

        activity.findViewById(R.id.btn_unbind_bracelet).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button before the saved MAC
        // and the started activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", SharedPreferencesUtil.getWristbandMac());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaMainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void wristbandScreenClosesWithNoWristbandSaved() {
        CRPBleClient.setWristband(MAC, 76);
        // An empty saved MAC counts as no wristband, even though the client still reports one.
        SharedPreferencesUtil.saveWristbandMac("");
        MaBleDeviceActivity activity = Robolectric.buildActivity(MaBleDeviceActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
