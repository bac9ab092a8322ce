/*
 * Reacts to a broadcast by storing the device id from its extra and a go-to flag in MaApplication,
 * and then starting MaMainActivity.
 */
package com.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.MaApplication;
import com.activity.defense.MaMainActivity;

/**
 * Tap on an alarm notification: opens the main screen, which then opens the alarm's device.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MaApplication.setAlarmDevId(intent.getStringExtra("IT_DEV_ID"));
        MaApplication.setIsGoToAlarmDevActivity(true);
        // Both values are stored before the start so they are already in place when the main
        // activity comes up; a missing extra stores null.
        Intent intentMain = new Intent(context, MaMainActivity.class);
        // A receiver's context is not an activity, so starting one from it needs permission to
        // create a new task.
        intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentMain);
    }
}
