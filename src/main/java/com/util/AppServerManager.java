/*
 * Fetches the app server's address, port and access token from the register server and applies
 * them, all on a background thread. regServerInfo builds an XML request that carries the custom
 * id. It sends the request as one frame over a new socket to the saved register address, reads one
 * reply frame and parses it into a key map. The values are saved to SharedPreferencesUtil only
 * when the reply's Err field is "00". Then the current NetManage connection is closed and the
 * broadcast is sent, so listeners find the new values already stored.
 */
package com.util;

import android.content.Intent;

import com.MaApplication;
import com.ndk.manage.NetManage;
import com.tech.util.LogUtil;
import com.tech.xml.XmlDevice;

import org.w3c.dom.Document;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

/**
 * Asks the register server for the app server's address and access token
 */
public class AppServerManager {
    /**
     * The connect timeout, in milliseconds, for reaching the register server; READ_TIMEOUT limits
     * each blocking read of the reply.
     */
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 10000;
    private static final int TAP_GET_SERVER_INFO = 0;
    private static final AppServerManager m_instance = new AppServerManager();

    private AppServerManager() {
    }

    public static AppServerManager getInstance() {
        return m_instance;
    }

    /**
     * On success saves the server info, drops the old connection and sends
     * ACTION_UPDATE_SERVER_INFO with IT_ACCESS_TOKEN_UPDATE 100
     */
    public void regServerInfo(final int s32CustomId) {
        // Runs on its own thread because the socket calls block. The caller returns at once and
        // learns the outcome only through the broadcast; a failure only writes a log.
        new Thread(() -> {
            HashMap<String, String> hmData = new HashMap<>();
            hmData.put("CustomId", XmlDevice.setS32Value(s32CustomId));
            byte[] data = XmlDevice.setSimplePara("Pat", "GetServerInfo", hmData);
            byte[] reply;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(SharedPreferencesUtil.getRegisterIp(),
                        SharedPreferencesUtil.getRegisterPort()), CONNECT_TIMEOUT);
                socket.setSoTimeout(READ_TIMEOUT);
                NetManage.writeFrame(socket.getOutputStream(), TAP_GET_SERVER_INFO, data);
                reply = NetManage.readFrame(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
            } catch (Exception e) {
                LogUtil.e("GetServerInfo failed: " + e);
                return;
            }
            Document doc = reply == null ? null : XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(reply));
            HashMap<String, String> hmReply = XmlDevice.parseThird(doc);
            // Any Err other than "00", including a missing one, stops here and saves nothing.
            if (!"00".equals(XmlDevice.getStrValue(hmReply.get("Err")))) {
                LogUtil.e("GetServerInfo refused: " + hmReply.get("Err"));
                return;
            }
            SharedPreferencesUtil.saveServerAddress(XmlDevice.getStrValue(hmReply.get("Ip")));
            SharedPreferencesUtil.saveServerPort(XmlDevice.getS32Value(hmReply.get("Port")));
            SharedPreferencesUtil.saveAccessToken(XmlDevice.getStrValue(hmReply.get("AccessToken")));
            NetManage.getSingleton().close();
            Intent intent = new Intent("ACTION_UPDATE_SERVER_INFO");
            intent.putExtra("IT_ACCESS_TOKEN_UPDATE", 100);
            MaApplication.getContext().sendBroadcast(intent);
        }, "RegServerInfo").start();
    }
}
