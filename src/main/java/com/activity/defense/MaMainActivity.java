/*
 * On creation it flags the area and device list for refresh, adds MaAreaDevFragment once, and
 * starts the push service. It also listens for the ACTION_WRISTBAND_UNBIND broadcast while the
 * activity lives. The receiver is registered in onCreate and removed in onDestroy, so the two
 * calls must stay paired.
 */
package com.activity.defense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.MaApplication;
import com.crrepa.ble.CRPBleClient;
import com.quarevex.MaAreaDevFragment;
import com.solverex.R;
import com.util.PushUtil;
import com.util.SharedPreferencesUtil;

/**
 * Main screen: hosts the area and device fragment.
 */
public class MaMainActivity extends MaBaseActivity {
    /**
     * Saving an empty MAC stops MaBaseBleActivity screens from reconnecting in their later
     * onCreate calls.
     */
    private BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The wristband was unbound: forget its MAC and drop the connection
            if ("ACTION_WRISTBAND_UNBIND".equals(intent.getAction())) {
                SharedPreferencesUtil.saveWristbandMac("");
                CRPBleClient bleClient = MaApplication.getBleClient();
                if (bleClient != null) {
                    bleClient.disconnect();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ma_main);
        // Entering the main screen asks the server for a fresh area and device list
        MaApplication.setIsUpdateAreaDevList(true);
        // A recreated activity gets its fragment back from the FragmentManager
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_main_container, new MaAreaDevFragment())
                    .commit();
        }
        PushUtil.setupPushService();
        IntentFilter intentFilter = new IntentFilter("ACTION_WRISTBAND_UNBIND");
        // From Android 13 a runtime receiver takes an export flag, and NOT_EXPORTED limits it to
        // broadcasts from this app; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(m_broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_broadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        // This call must match the registration in onCreate, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(m_broadcastReceiver);
        super.onDestroy();
    }
}
