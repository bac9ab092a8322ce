/*
 * Gives subclasses a wristband connection, opened in onCreate from the saved MAC and the
 * application's BLE client, and a helper that posts text changes to the UI thread. Subclasses must
 * call super.onCreate before they use m_bleConnection, and must still check it for null.
 */
package com.activity.defense;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.MaApplication;
import com.crrepa.ble.CRPBleClient;
import com.crrepa.ble.conn.CRPBleConnection;
import com.util.SharedPreferencesUtil;

/**
 * 手环界面的基类：onCreate 时连接已绑定的手环。
 */
public abstract class MaBaseBleActivity extends MaBaseActivity {
    // Null when no wristband is bound, there is no client, or the wristband is not reachable.
    protected CRPBleConnection m_bleConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String strMac = SharedPreferencesUtil.getWristbandMac();
        CRPBleClient bleClient = MaApplication.getBleClient();
        // An empty MAC means no wristband is bound, because the main screen saves an empty string
        // on unbind, so in that case no connection is attempted.
        if (!TextUtils.isEmpty(strMac) && bleClient != null) {
            m_bleConnection = bleClient.connect(strMac);
        }
    }

    /**
     * Sets the text on the main thread; the wristband's answers come on other threads.
     */
    protected void updateTextView(final TextView textView, final String strText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(strText);
            }
        });
    }
}
