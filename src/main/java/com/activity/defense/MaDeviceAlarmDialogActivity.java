/*
 * Fills the dialog's three text views from the ALARM_DEV_ALIAS, ALARM_CODE_NAME and
 * ALARM_SUB_DEV_NAME intent extras. A missing extra is null, and TextView shows a null text as
 * empty.
 */
package com.activity.defense;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solverex.R;
import com.tech.util.ButtonUtil;

/**
 * Alarm shown while the app is open: device alias, alarm name and sub-device, closed by its button.
 */
public class MaDeviceAlarmDialogActivity extends MaBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_alarm_dialog);
        ((TextView) findViewById(R.id.tv_alarm_dev_alias)).setText(getIntent().getStringExtra("ALARM_DEV_ALIAS"));
        ((TextView) findViewById(R.id.tv_alarm_code_name)).setText(getIntent().getStringExtra("ALARM_CODE_NAME"));
        ((TextView) findViewById(R.id.tv_alarm_sub_dev_name)).setText(getIntent().getStringExtra("ALARM_SUB_DEV_NAME"));
        // The only way out that this code wires is the close button, which just calls finish() on
        // this activity.
        ButtonUtil.setButtonListener(this, R.id.btn_alarm_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
