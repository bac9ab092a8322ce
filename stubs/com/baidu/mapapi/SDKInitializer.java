// Plain stand-in for the Baidu map SDK's initializer. The real SDK loads native libraries and
// checks its key with Baidu's services, which can't run here; this one only records the context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context s_context;

    public static void initialize(Context context) {
        s_context = context.getApplicationContext();
    }
}
