// A plain stand-in for XG (Tencent) push, which can't run here: it needs the vendor's service and
// servers. Registration answers later on the main looper with a token made once (UUID-based) and
// kept for the process; the other calls only log.
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {
    private static final String TAG = "XGPushManager";
    private static String m_strToken;

    public static void registerPush(Context context, String strAccount, final XGIOperateCallback callback) {
        // Never fails and registers nowhere, while XG's own registerPush gets the token from its
        // servers and may answer onFail.
        final String strToken = getToken();
        // Answered asynchronously, as the app registers its token receiver after this call
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(strToken, 0);
                }
            }
        });
    }

    public static void enableService(Context context, boolean bEnable) {
        Log.d(TAG, "stand-in: push service " + (bEnable ? "enabled" : "disabled"));
    }

    public static void unregisterPush(Context context) {
        Log.d(TAG, "stand-in: unregisterPush, no vendor server to tell");
    }

    private static synchronized String getToken() {
        if (m_strToken == null) {
            m_strToken = UUID.randomUUID().toString().replace("-", "");
        }
        return m_strToken;
    }
}
