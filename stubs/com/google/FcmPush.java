// A plain stand-in for the app's Firebase Cloud Messaging (FCM) push wrapper, which can't run here:
// it needs Google Play services and Google's servers. Only the members the app calls, each a no-op
// that says so in the log.
package com.google;

import android.content.Context;
import android.util.Log;

public class FcmPush {
    private static final String TAG = "FcmPush";

    public static void init(Context context) {
        Log.d(TAG, "stand-in: no FCM here, init does nothing");
    }

    public static void unRegister() {
        Log.d(TAG, "stand-in: no FCM here, unRegister does nothing");
    }
}
