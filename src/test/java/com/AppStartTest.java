/*
 * Starts MaMainActivity through Robolectric against the CloudServer and waits until the
 * area-and-device list holds eight rows. It then prints the visible text of every row and checks
 * that an area name and two device rows, with their state text, appear.
 */
package com;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.activity.defense.MaMainActivity;
import com.solverex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: MaApplication, then MaMainActivity with the stand-in's areas and devices. Prints the screen. */
public class AppStartTest extends AppTestBase {
    @Test
    public void mainScreenShowsTheStandInsAreasAndDevices() {
        MaMainActivity activity = Robolectric.buildActivity(MaMainActivity.class).setup().get();
        ListView lvAreaDev = activity.findViewById(R.id.lv_area_dev);
        // Rows arrive only after network replies, so the looper runs until the adapter holds
        // exactly eight.
        waitFor(() -> lvAreaDev.getAdapter() != null && lvAreaDev.getAdapter().getCount() == 8);
        StringBuilder sb = new StringBuilder("Main screen:\n");
        for (int i = 0; i < lvAreaDev.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) lvAreaDev.getAdapter().getView(i, null, lvAreaDev);
            for (int j = 0; j < row.getChildCount(); j++) {
                View child = row.getChildAt(j);
                // Only visible TextViews count, and they are joined with two spaces, which gives
                // rows such as alias, online state and arm state.
                if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                    sb.append(((TextView) child).getText()).append("  ");
                }
            }
            sb.append('\n');
        }
        System.out.println(sb);
        assertTrue(sb.toString().contains("Living room"));
        assertTrue(sb.toString().contains("Front panel  Online  Disarmed"));
        assertTrue(sb.toString().contains("Wi-Fi panel  Offline"));
    }
}
