// A plain stand-in for XG (Tencent) push's settings, which can't run here: it needs the vendor's
// service and servers. Only the member the app calls.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushConfig {
    public static void enableDebug(Context context, boolean bDebug) {
        Log.d("XGPushConfig", "stand-in: no XG here, debug " + bDebug + " changes nothing");
    }
}
