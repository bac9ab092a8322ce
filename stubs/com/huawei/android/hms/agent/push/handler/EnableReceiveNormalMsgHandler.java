// A plain stand-in for Huawei HMS push (the HMS agent's result callback), which can't run here.
package com.huawei.android.hms.agent.push.handler;

public interface EnableReceiveNormalMsgHandler {
    void onResult(int rst);
}
