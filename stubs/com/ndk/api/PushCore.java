/*
 * Stand-in for the native push client library (com.ndk.api.PushCore, a JNI library that cannot be
 * had here). It does the real work in Java over a TCP socket: connects to the push server, sends
 * the Login request as one frame (tap 0) and hands every frame that arrives to the callback
 * object's public void TPCallBack(byte[]) until stopped. Framing is NetManage.writeFrame/readFrame.
 */
package com.ndk.api;

import android.util.Log;

import com.ndk.manage.NetManage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PushCore {
    private static final String TAG = "PushCore";
    private static final int CONNECT_TIMEOUT = 3000;
    private static final AtomicLong m_s64NextHandle = new AtomicLong(1);
    private static final Map<Long, Client> m_hmClient = new ConcurrentHashMap<>();

    // State of one handle
    private static class Client {
        volatile Object objCallback;
        volatile String strDomain;
        volatile int s32Port;
        volatile byte[] bytesLogin;
        volatile Socket socket;
        volatile boolean bRunning;
    }

    public static long TPOpenHandle() {
        long s64Handle = m_s64NextHandle.getAndIncrement();
        m_hmClient.put(s64Handle, new Client());
        return s64Handle;
    }

    /**
     * The object's public void TPCallBack(byte[]) gets every frame
     */
    public static int TPSetCallBack(long s64Handle, Object objCallback) {
        Client client = m_hmClient.get(s64Handle);
        if (client == null) {
            return -1;
        }
        client.objCallback = objCallback;
        return 0;
    }

    /**
     * Data as StructNetInfo writes it: writeUTF(domain), writeInt(port)
     */
    public static int TPSetNetInfo(long s64Handle, byte[] data, int s32Len) {
        Client client = m_hmClient.get(s64Handle);
        if (client == null) {
            return -1;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, s32Len));
            client.strDomain = in.readUTF();
            client.s32Port = in.readInt();
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "TPSetNetInfo: " + e);
            return -1;
        }
    }

    /**
     * The Login request sent first on each run
     */
    public static int TPSetTapInfo(long s64Handle, byte[] data, int s32Len) {
        Client client = m_hmClient.get(s64Handle);
        if (client == null) {
            return -1;
        }
        byte[] bytesLogin = new byte[s32Len];
        System.arraycopy(data, 0, bytesLogin, 0, s32Len);
        client.bytesLogin = bytesLogin;
        return 0;
    }

    public static int TPStartRun(long s64Handle) {
        final Client client = m_hmClient.get(s64Handle);
        if (client == null || client.bRunning || client.strDomain == null || client.bytesLogin == null) {
            return -1;
        }
        client.bRunning = true;
        final Socket socket = new Socket();
        client.socket = socket;
        Thread thread = new Thread(() -> run(client, socket), "PushCore-" + s64Handle);
        thread.setDaemon(true);
        thread.start();
        return 0;
    }

    public static int TPStopRun(long s64Handle) {
        Client client = m_hmClient.get(s64Handle);
        if (client == null) {
            return -1;
        }
        client.bRunning = false;
        Socket socket = client.socket;
        client.socket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "TPStopRun: " + e);
            }
        }
        return 0;
    }

    public static int TPCloseHandle(long s64Handle) {
        return m_hmClient.remove(s64Handle) == null ? -1 : 0;
    }

    // Connects, logs in, then delivers frames until the socket closes
    private static void run(Client client, Socket socket) {
        try {
            socket.connect(new InetSocketAddress(client.strDomain, client.s32Port), CONNECT_TIMEOUT);
            NetManage.writeFrame(socket.getOutputStream(), 0, client.bytesLogin);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] data;
            while (client.bRunning && (data = NetManage.readFrame(in)) != null) {
                if (data.length > 0) {
                    callBack(client.objCallback, data);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "run ended: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e);
            }
            if (client.socket == socket) {
                client.socket = null;
                client.bRunning = false;
            }
        }
    }

    private static void callBack(Object objCallback, byte[] data) {
        if (objCallback == null) {
            return;
        }
        try {
            Method method = objCallback.getClass().getMethod("TPCallBack", byte[].class);
            method.invoke(objCallback, (Object) data);
        } catch (Exception e) {
            Log.e(TAG, "TPCallBack: " + e);
        }
    }
}
