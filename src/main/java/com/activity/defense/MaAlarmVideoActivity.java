/*
 * Sets the alarm_video layout, then asks PushUtil for the alarm record carried by the launching
 * intent and copies its device alias, alarm name, sub-device alias and time into four text views.
 */
package com.activity.defense;

import android.os.Bundle;
import android.widget.TextView;

import com.solverex.R;
import com.tech.struct.StructAlarmInfo;
import com.util.PushUtil;

/**
 * Alarm screen opened from a push: shows the alarm rebuilt from the intent.
 */
public class MaAlarmVideoActivity extends MaBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_video);
        // The four views below read this record without a check, so this screen expects
        // getAlarmInfo to yield a record for every intent that opens it.
        StructAlarmInfo stAlarmInfo = PushUtil.getAlarmInfo(getIntent());
        ((TextView) findViewById(R.id.tv_alarm_dev_alias)).setText(stAlarmInfo.getAlarmDevAlias());
        ((TextView) findViewById(R.id.tv_alarm_code_name)).setText(stAlarmInfo.getAlarmCodeName());
        ((TextView) findViewById(R.id.tv_alarm_sub_dev_name)).setText(stAlarmInfo.getAlarmSubDevAlias());
        ((TextView) findViewById(R.id.tv_alarm_time)).setText(stAlarmInfo.getAlarmTime());
    }
}
