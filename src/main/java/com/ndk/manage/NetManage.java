/*
 * Owns one socket to the server address and port from SharedPreferencesUtil, opened lazily by the
 * single send thread and dropped after any write or read failure. Each frame is a big-endian
 * 8-byte header (payload length, tap) followed by the payload. open() writes a Login frame with
 * tap 0 before any queued request, then starts a reader thread bound to that socket. The reader
 * swallows the Login reply and hands every other payload to the registered handlers.
 */
package com.ndk.manage;

import android.content.Intent;
import android.os.Handler;

import com.MaApplication;
import com.solverex.R;
import com.tech.struct.StructDocument;
import com.tech.util.LogUtil;
import com.tech.xml.XmlDevice;
import com.util.AppUtil;
import com.util.DeviceUuidFactory;
import com.util.SharedPreferencesUtil;

import org.w3c.dom.Document;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one TCP connection to the app server. Sends run on one background thread, replies are read
 * on another and reach the registered handlers as message 0x1234 holding a StructDocument.
 * Each new connection first logs in with the saved account; a refused Login sends ACTION_APP_NO_LOGIN.
 */
public class NetManage {
    public static final int MSG_XML_REPLY = 0x1234;
    /**
     * This is the connect timeout in milliseconds. Reads have no timeout, so the reader blocks
     * until data arrives, the socket closes or the read fails.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final NetManage m_singleton = new NetManage();

    /**
     * One daemon thread runs every connect and send in submission order, so frames never
     * interleave on the stream, and the thread does not keep the process alive.
     */
    private final ExecutorService m_executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "NetManageSend");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * m_socket and m_outputStream are read and written under this object's lock, and they are null
     * together whenever no connection exists.
     */
    private Socket m_socket;
    private OutputStream m_outputStream;
    /**
     * These fields are volatile because they are set from callers' threads and read on the reader
     * thread; postReply reads each of them once per reply.
     */
    private volatile Handler m_handler;
    private volatile Handler m_handlerArea;

    private NetManage() {
    }

    public static NetManage getSingleton() {
        return m_singleton;
    }

    public void registerHandler(Handler handler) {
        m_handler = handler;
    }

    public void registerAreaHandler(Handler handler) {
        m_handlerArea = handler;
    }

    /**
     * Queues one request; when it cannot be sent the handlers get a reply with Err -1
     */
    public void reqTap(final byte[] data, final int s32Tap) {
        m_executor.execute(() -> {
            try {
                // When no connection exists, open() connects and logs in first, so the first
                // request after a drop can wait up to CONNECT_TIMEOUT.
                writeFrame(open(), s32Tap, data);
            } catch (IOException e) {
                LogUtil.e("reqTap " + s32Tap + " failed: " + e);
                // Closing first means the next request reconnects instead of reusing a broken
                // stream.
                close();
                postFailReply(data);
            }
        });
    }

    /**
     * Opens the connection in the background
     */
    public void connect() {
        m_executor.execute(() -> {
            try {
                open();
            } catch (IOException e) {
                LogUtil.e("connect failed: " + e);
            }
        });
    }

    public synchronized boolean isConnected() {
        // True only means a socket exists and was not closed here; a peer that has gone away is
        // noticed only when a read or write fails.
        return m_socket != null && !m_socket.isClosed();
    }

    /**
     * Drops the connection; the next request opens a new one
     */
    public synchronized void close() {
        if (m_socket != null) {
            try {
                m_socket.close();
            } catch (IOException e) {
                LogUtil.e("close: " + e);
            }
            m_socket = null;
            m_outputStream = null;
        }
    }

    // Runs on the send thread only
    private OutputStream open() throws IOException {
        // Only the check is locked, not the connect below; this holds together because open() runs
        // only on the single send thread.
        synchronized (this) {
            if (m_socket != null && !m_socket.isClosed()) {
                return m_outputStream;
            }
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(SharedPreferencesUtil.getServerAddress(),
                    SharedPreferencesUtil.getServerPort()), CONNECT_TIMEOUT);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        OutputStream outputStream = socket.getOutputStream();
        try {
            writeFrame(outputStream, 0, getLoginXml());
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        synchronized (this) {
            m_socket = socket;
            m_outputStream = outputStream;
        }
        // Each reader is handed its own socket, so when an old reader ends it cannot close a newer
        // connection.
        Thread thread = new Thread(() -> readLoop(socket), "NetManageRead");
        thread.setDaemon(true);
        thread.start();
        return outputStream;
    }

    private void readLoop(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] data;
            while ((data = readFrame(in)) != null) {
                if (!isLoginReply(data)) {
                    postReply(data);
                }
            }
        } catch (IOException e) {
            LogUtil.d("read ended: " + e);
        }
        synchronized (this) {
            // Only the connection this reader served is closed. close() takes the same lock again,
            // which Java allows because locks are reentrant.
            if (m_socket == socket) {
                close();
            }
        }
    }

    // Built as PushService builds its own, without push for this connection
    private static byte[] getLoginXml() {
        // The account and password are read at each connect, so a changed login takes effect on
        // the next new connection.
        HashMap<String, String> hmLogin = new HashMap<>();
        hmLogin.put("Account", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        hmLogin.put("Psw", XmlDevice.setPwdValue(SharedPreferencesUtil.getPassword()));
        hmLogin.put("RegType", XmlDevice.setStrValue("android"));
        hmLogin.put("IdentityId", XmlDevice.setStrValue(DeviceUuidFactory.getDeviceUuid()));
        hmLogin.put("Pem", XmlDevice.setS32Value(AppUtil.getPushNum()));
        hmLogin.put("Uuid", XmlDevice.setStrValue(AppUtil.getPushToken()));
        hmLogin.put("PushEn", XmlDevice.setBolValue(false));
        return XmlDevice.setSimplePara("Pat", "Login", hmLogin, R.array.Login);
    }

    // The connection's own Login reply reaches no screen; a refused one means the login is gone
    private static boolean isLoginReply(byte[] data) {
        Document doc = XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(data));
        String[] arrayLabels = XmlDevice.getXmlLabel(doc);
        // Only the last entry of the label path is checked, so any reply whose innermost label is
        // Login is taken as this connection's own.
        if (arrayLabels == null || !"Login".equals(arrayLabels[arrayLabels.length - 1])) {
            return false;
        }
        if (!XmlDevice.parseReqIsSuccess(doc, arrayLabels)) {
            MaApplication.getContext().sendBroadcast(new Intent("ACTION_APP_NO_LOGIN"));
        }
        return true;
    }

    // Each handler gets its own parsed document
    private void postReply(byte[] data) {
        Handler handler = m_handler;
        Handler handlerArea = m_handlerArea;
        sendReply(handler, data);
        // When both fields hold the same handler, it gets the reply once, not twice.
        if (handlerArea != handler) {
            sendReply(handlerArea, data);
        }
    }

    private void sendReply(Handler handler, byte[] data) {
        if (handler == null) {
            return;
        }
        Document doc = XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(data));
        String[] arrayLabels = XmlDevice.getXmlLabel(doc);
        if (arrayLabels == null || arrayLabels.length < 3) {
            LogUtil.e("reply dropped: " + new String(data));
            return;
        }
        handler.obtainMessage(MSG_XML_REPLY, new StructDocument(doc, arrayLabels)).sendToTarget();
    }

    // A reply with the request's own fields and Err -1
    private void postFailReply(byte[] data) {
        Document doc = XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(data));
        String[] arrayLabels = XmlDevice.getXmlLabel(doc);
        if (arrayLabels == null || arrayLabels.length < 3) {
            return;
        }
        // The labels are the request's last two, so a request ending in Pat, Login comes back as
        // Pat, Login with the request's fields plus Err.
        HashMap<String, String> hmData = XmlDevice.parseThird(doc);
        hmData.put("Err", "-1");
        postReply(XmlDevice.setSimplePara(arrayLabels[arrayLabels.length - 2], arrayLabels[arrayLabels.length - 1], hmData));
    }

    /**
     * 4-byte length, 4-byte tap, payload (big-endian)
     */
    public static void writeFrame(OutputStream out, int s32Tap, byte[] data) throws IOException {
        // Example: a 5-byte payload with tap 7 becomes 13 bytes: 00 00 00 05, then 00 00 00 07,
        // then the payload.
        ByteBuffer buffer = ByteBuffer.allocate(8 + data.length);
        buffer.putInt(data.length).putInt(s32Tap).put(data);
        out.write(buffer.array());
        out.flush();
    }

    /**
     * The payload of one frame (the tap is dropped), null at end of stream
     */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        int s32Length;
        try {
            // An EOF before the length means the peer closed between frames, and null is returned.
            // An EOF inside a frame propagates as an IOException and ends the read loop.
            s32Length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        in.readInt();
        if (s32Length < 0) {
            throw new IOException("bad frame length " + s32Length);
        }
        byte[] data = new byte[s32Length];
        in.readFully(data);
        return data;
    }
}
