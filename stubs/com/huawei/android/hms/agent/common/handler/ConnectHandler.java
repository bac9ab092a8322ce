// A plain stand-in for Huawei HMS push (the HMS agent's connect callback), which can't run here.
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
