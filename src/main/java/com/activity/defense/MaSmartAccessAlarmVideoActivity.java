/*
 * Sets the smart-access layout and shows the launching intent's IT_DEV_ID and IT_DATA_KEY extras
 * in two text views; the screen does nothing beyond that.
 */
package com.activity.defense;

import android.os.Bundle;
import android.widget.TextView;

import com.solverex.R;

/**
 * A door asks to be opened: shows the access device and the door.
 */
public class MaSmartAccessAlarmVideoActivity extends MaBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_access_alarm_video);
        ((TextView) findViewById(R.id.tv_access_dev_id)).setText(getIntent().getStringExtra("IT_DEV_ID"));
        ((TextView) findViewById(R.id.tv_access_data_key)).setText(getIntent().getStringExtra("IT_DATA_KEY"));
    }
}
