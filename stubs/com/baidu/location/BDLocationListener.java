// Plain stand-in for the Baidu location SDK's listener (the real SDK needs Baidu's location
// services and can't run here).
package com.baidu.location;

public interface BDLocationListener {
    // Called on the main thread.
    void onReceiveLocation(BDLocation location);
}
