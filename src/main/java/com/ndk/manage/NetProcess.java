/*
 * Static wrappers over the NetManage singleton: setup queues a background connect, destroy closes
 * at once, and update reconnects only when no socket is open.
 */
package com.ndk.manage;

/**
 * Opens and closes the app server connection as the app moves between foreground and background
 */
public class NetProcess {

    public static void setup() {
        NetManage.getSingleton().connect();
    }

    public static void destroy() {
        NetManage.getSingleton().close();
    }

    /**
     * Reopens the connection when it is closed
     */
    public static void update() {
        if (!NetManage.getSingleton().isConnected()) {
            setup();
        }
    }
}
