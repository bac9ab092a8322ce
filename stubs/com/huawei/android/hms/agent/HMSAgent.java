// A plain stand-in for Huawei HMS push (the HMS agent), which can't run here: there is no HMS core
// on this host. Only the members the app calls; each request answers its handler with a failure code.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.EnableReceiveNormalMsgHandler;
import com.huawei.android.hms.agent.push.handler.GetPushStateHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public final class HMSAgent {
    private static final String TAG = "HMSAgent";
    // Answer of every request: HMS is not available here
    private static final int NO_HMS = -1000;

    /**
     * Only the success code is defined; the HMS agent's AgentResultCode also lists its failure
     * codes.
     */
    public static final class AgentResultCode {
        public static final int HMSAGENT_SUCCESS = 0;
    }

    public static void init(Application app) {
        Log.d(TAG, "stand-in: no HMS on this host, init does nothing");
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        if (handler != null) {
            // Answers before connect returns; the HMS agent answers once its connection attempt
            // ends.
            handler.onConnect(NO_HMS);
        }
    }

    public static void destroy() {
        Log.d(TAG, "stand-in: no HMS on this host, destroy does nothing");
    }

    public static final class Push {
        public static void getToken(GetTokenHandler handler) {
            if (handler != null) {
                handler.onResult(NO_HMS);
            }
        }

        public static void enableReceiveNormalMsg(boolean bEnable, EnableReceiveNormalMsgHandler handler) {
            if (handler != null) {
                handler.onResult(NO_HMS);
            }
        }

        public static void getPushState(GetPushStateHandler handler) {
            if (handler != null) {
                handler.onResult(NO_HMS);
            }
        }
    }
}
