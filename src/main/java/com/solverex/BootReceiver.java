/*
 * Starts the push connection through PushUtil whenever a broadcast it receives arrives, and
 * ignores that broadcast's action and extras.
 */
package com.solverex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.util.PushUtil;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 接收广播，启动美安推送
		PushUtil.startMeiAnPush();
	}
}
