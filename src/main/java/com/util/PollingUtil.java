/*
 * Schedules and cancels a repeating alarm that starts a service. startPollingService sets the
 * alarm to fire first one interval from now and then once every interval. stopPollingService
 * rebuilds a matching PendingIntent so that it can cancel the alarm.
 */
package com.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 轮询启动服务: an AlarmManager alarm starts the service again every few seconds.
 */
public class PollingUtil {
    // The same flags on both sides, so stopPollingService finds the PendingIntent
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    public static void startPollingService(Context context, Intent intentService, int s32Seconds) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intentService, FLAGS);
        // Multiplying by 1000L makes the product a long; for example, 30 seconds gives 30000 ms.
        long s64Interval = s32Seconds * 1000L;
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + s64Interval,
                s64Interval, pendingIntent);
    }

    public static void stopPollingService(Context context, Class<?> cls) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The match depends on request code 0 and on an intent for the same component. It finds
        // the alarm only when the started intent targeted cls and differs in no action, data or
        // category.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, cls), FLAGS);
        manager.cancel(pendingIntent);
        pendingIntent.cancel();
    }
}
