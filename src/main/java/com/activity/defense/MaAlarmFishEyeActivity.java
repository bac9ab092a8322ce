package com.activity.defense;

/**
 * Alarm screen for a fisheye camera's alarm.
 */
public class MaAlarmFishEyeActivity extends MaAlarmVideoActivity {
}
