// A plain stand-in for JPush push, which can't run here: it needs the vendor's native library and
// servers. Only the members the app calls, each a no-op that says so in the log.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * JPush's own init, resumePush and stopPush start, resume and stop its push service.
 */
public class JPushInterface {
    private static final String TAG = "JPushInterface";

    public static void setDebugMode(boolean bDebug) {
        Log.d(TAG, "stand-in: no JPush here, setDebugMode does nothing");
    }

    public static void init(Context context) {
        Log.d(TAG, "stand-in: no JPush here, init does nothing");
    }

    public static void resumePush(Context context) {
        Log.d(TAG, "stand-in: no JPush here, resumePush does nothing");
    }

    public static void stopPush(Context context) {
        Log.d(TAG, "stand-in: no JPush here, stopPush does nothing");
    }
}
