package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.activity.defense.MaMainActivity;
import com.solverex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {
    @Test
    public void mainScreenShowsTheStandInsAreasAndDevices() {
        MaMainActivity activity = Robolectric.buildActivity(MaMainActivity.class).setup().get();
        ListView lvAreaDev = activity.findViewById(R.id.lv_area_dev);
        waitFor(() -> lvAreaDev.getAdapter() != null && lvAreaDev.getAdapter().getCount() == 8);
        StringBuilder sb = new StringBuilder();
        ListAdapter adapter = lvAreaDev.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(((android.widget.TextView) adapter.getView(i, null, lvAreaDev).findViewById(R.id.tv_node_name)).getText()).append('\n');
        }
        System.out.println(sb);
        assertTrue(sb.toString().contains("Living room"));
        assertTrue(sb.toString().contains("Front panel"));
    }
}
