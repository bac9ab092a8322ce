/*
 * Tests NetManage and XmlDevice against m_server and against a bare ServerSocket. Two recording
 * handlers collect the reply documents, so each test can count the replies each handler got. quiet
 * turns auto login off and closes the connection, so a test's first request opens a fresh one to
 * whatever port it saved. Requests go through MaApplication.reqPushEnable, and m_server keeps the
 * fields of each request. The tests cover the sent fields and reply labels, Err on failure,
 * reconnecting, the frame layout of a request, value-type round trips, and GetServerInfo saving
 * its port and token before broadcasting.
 */
package com.ndk.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.ndk.manage.NetManage.readFrame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.AppTestBase;
import com.MaApplication;
import com.activity.defense.MaMainActivity;
import com.solverex.R;
import com.tech.struct.StructDocument;
import com.tech.xml.XmlDevice;
import com.util.AppServerManager;
import com.util.DeviceUuidFactory;
import com.util.SharedPreferencesUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class NetLayerTest extends AppTestBase {
    private final List<StructDocument> m_listA = new ArrayList<>();
    private final List<StructDocument> m_listB = new ArrayList<>();
    /**
     * Each handler runs on the main looper and appends the reply's document; list.add always
     * returns true here, so the message counts as handled.
     */
    private final Handler m_handlerA = recorder(m_listA);
    private final Handler m_handlerB = recorder(m_listB);

    private static Handler recorder(List<StructDocument> list) {
        return new Handler(Looper.getMainLooper(), msg -> {
            // Every reply handed to a registered handler must carry what 0x1234.
            assertEquals(0x1234, msg.what);
            return list.add((StructDocument) msg.obj);
        });
    }

    // Lets the push token arrive without the auto login's own PushEnable
    private static void quiet() {
        SharedPreferencesUtil.saveAutoLogin(false);
        // Idling lets the startup work already posted run out, so later requests are only the ones
        // a test sends.
        shadowOf(Looper.getMainLooper()).idle();
        NetManage.getSingleton().close();
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for any free port; closing the socket frees it, so nothing
        // listens there and connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String err(StructDocument stDocument) {
        // Err is read from the reply's fields under its command label, for example "-1" or "01".
        return XmlDevice.parseThird(stDocument.getDocument()).get("Err");
    }

    // PushEnable from the app's own sender: the stand-in gets the fields it put in, each handler one reply
    @Test
    public void pushEnableReachesStandInAndEachHandlerOnce() {
        quiet();
        // With the push switch off, PushEn must go out as "BOL|F".
        SharedPreferencesUtil.savePushSwitch(false);
        NetManage.getSingleton().registerHandler(m_handlerA);
        NetManage.getSingleton().registerAreaHandler(m_handlerB);
        MaApplication.reqPushEnable();
        waitFor(() -> m_listA.size() == 1 && m_listB.size() == 1);

        HashMap<String, String> hmReq = m_server.lastRequest("PushEnable");
        assertEquals("BOL|F", hmReq.get("PushEn"));
        assertEquals("STR|" + DeviceUuidFactory.getDeviceUuid(), hmReq.get("IdentityId"));
        assertEquals("STR|" + SharedPreferencesUtil.getPushTokenXinGe(), hmReq.get("Uuid"));
        assertFalse(SharedPreferencesUtil.getPushTokenXinGe().isEmpty());
        assertEquals("STR|android", hmReq.get("RegType"));
        assertEquals("STR|demo", hmReq.get("Account"));
        // Exactly five fields, so the sender adds nothing beyond these.
        assertEquals(5, hmReq.size());
        for (StructDocument stDocument : new StructDocument[]{m_listA.get(0), m_listB.get(0)}) {
            assertArrayEquals(new String[]{"Root", "Pat", "PushEnable"}, stDocument.getArrayLabels());
            assertTrue(XmlDevice.parseReqIsSuccess(stDocument.getDocument(), stDocument.getArrayLabels()));
        }
        // != compares references, so each handler got its own document object.
        assertTrue(m_listA.get(0) != m_listB.get(0)); // each handler its own document

        // The same handler for both gets one reply; registerHandler(null) stops the main one
        NetManage.getSingleton().registerAreaHandler(m_handlerA);
        MaApplication.reqPushEnable();
        waitFor(() -> m_listA.size() == 2);
        // After registerHandler(null) only the area handler m_handlerB gets replies, so list A
        // stays at 2.
        NetManage.getSingleton().registerHandler(null);
        NetManage.getSingleton().registerAreaHandler(m_handlerB);
        MaApplication.reqPushEnable();
        waitFor(() -> m_listB.size() == 2);
        assertEquals(2, m_listA.size());
    }

    // Unreachable server: a reply Err -1 for the command; server Err "01": not a success either
    @Test
    public void unreachableServerAndServerErrorAreFailures() throws Exception {
        quiet();
        NetManage.getSingleton().registerHandler(m_handlerA);
        // Nothing listens on this port, so the request fails to connect and the handler still gets
        // a PushEnable reply whose Err is "-1".
        SharedPreferencesUtil.saveServerPort(freePort());
        MaApplication.reqPushEnable();
        waitFor(() -> m_listA.size() == 1);
        StructDocument stDocument = m_listA.get(0);
        assertArrayEquals(new String[]{"Root", "Pat", "PushEnable"}, stDocument.getArrayLabels());
        assertFalse(XmlDevice.parseReqIsSuccess(stDocument.getDocument(), stDocument.getArrayLabels()));
        assertEquals("-1", err(stDocument));
        assertFalse(NetManage.getSingleton().isConnected());

        // The next request connects again, to the saved address
        SharedPreferencesUtil.saveServerPort(m_server.getTcpPort());
        SharedPreferencesUtil.saveAccount("nobody");
        MaApplication.reqPushEnable();
        waitFor(() -> m_listA.size() == 2);
        stDocument = m_listA.get(1);
        assertEquals("STR|nobody", m_server.lastRequest("PushEnable").get("Account"));
        assertEquals("01", err(stDocument));
        assertFalse(XmlDevice.parseReqIsSuccess(stDocument.getDocument(), stDocument.getArrayLabels()));
    }

    // Cmd 2 writes the fields in its array's order (not the map's) and the tap goes with the frame
    @Test
    public void cmd2RequestCarriesArrayOrderAndTap() throws Exception {
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            // Both timeouts make a missing connection or frame fail the test after 10 s instead of
            // hanging it.
            serverSocket.setSoTimeout(10000);
            quiet();
            SharedPreferencesUtil.saveServerPort(serverSocket.getLocalPort());
            MaApplication.reqPushEnable();
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The connection's own Login goes first
                assertTrue(new String(readFrame(in), "UTF-8").startsWith("<Root><Pat><Login><Account>STR|demo</Account><Psw>"));
                // The second frame is read by hand: a 4-byte length, a 4-byte 4097, then that many
                // bytes of XML body.
                byte[] data = new byte[in.readInt()];
                assertEquals(4097, in.readInt());
                in.readFully(data);
                assertTrue(new String(data, "UTF-8").startsWith("<Root><Pat><PushEnable>"));
                NodeList nodes = XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(data))
                        .getElementsByTagName("PushEnable").item(0).getChildNodes();
                // R.array.P2p gives the field order, and the XML children are compared position by
                // position against it.
                String[] arrayField = MaApplication.getContext().getResources().getStringArray(R.array.P2p);
                assertEquals(arrayField.length, nodes.getLength());
                for (int i = 0; i < arrayField.length; i++) {
                    assertEquals(arrayField[i], nodes.item(i).getNodeName());
                }
            }
        }
    }

    // Each value type written by XmlDevice reads back the same; Err comes bare
    @Test
    public void valueTypesRoundTrip() {
        LinkedHashMap<String, String> hmPara = new LinkedHashMap<>();
        hmPara.put("BolT", XmlDevice.setBolValue(true));
        hmPara.put("BolF", XmlDevice.setBolValue(false));
        // Integer.MIN_VALUE checks the low edge of the S32 range.
        hmPara.put("S32", XmlDevice.setS32Value(-2147483648));
        // The S64 value is built by hand as the "S64|" prefix plus the number.
        hmPara.put("S64", "S64|" + 9876543210123L);
        // Markup characters, a quote, the "|" separator, an accented letter and a CJK letter check
        // escaping and UTF-8 together.
        hmPara.put("Str", XmlDevice.setStrValue("a<b>&\"c|d\u00e9\u4e2d"));
        hmPara.put("Pwd", XmlDevice.setPwdValue("p w|d"));
        // A null string is written and must read back as "" through getStrValue.
        hmPara.put("Empty", XmlDevice.setStrValue(null));
        // Err goes in bare, with no type prefix, and still makes parseReqIsSuccess true.
        hmPara.put("Err", "00");
        Document doc = XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(XmlDevice.setSimplePara("Pat", "Cmd", hmPara)));
        HashMap<String, String> hmRead = XmlDevice.parseThird(doc);
        // The whole map must come back equal, prefixes included, so nothing is added, dropped or
        // re-encoded.
        assertEquals(hmPara, hmRead);
        assertEquals(-2147483648, XmlDevice.getS32Value(hmRead.get("S32")));
        assertEquals(9876543210123L, XmlDevice.getS64Value(hmRead.get("S64")));
        assertEquals("a<b>&\"c|d\u00e9\u4e2d", XmlDevice.getStrValue(hmRead.get("Str")));
        assertEquals("p w|d", XmlDevice.getStrValue(hmRead.get("Pwd")));
        assertEquals("", XmlDevice.getStrValue(hmRead.get("Empty")));
        assertTrue(XmlDevice.parseReqIsSuccess(doc, new String[]{"Root", "Pat", "Cmd"}));
    }

    // GetServerInfo saves the stand-in's address and token, and the area screen refreshes on the broadcast
    @Test
    public void regServerInfoSavesInfoAndAreaScreenRefreshes() throws Exception {
        Robolectric.buildActivity(MaMainActivity.class).setup();
        String strDone = MaApplication.getContext().getString(R.string.setting_device_list_update_success);
        // The main screen's own startup refresh must finish first, so a later GetAreaList can be
        // told apart from it by reference.
        waitFor(() -> strDone.equals(ShadowToast.getTextOfLatestToast()));
        HashMap<String, String> hmAreaReq = m_server.lastRequest("GetAreaList");
        SharedPreferencesUtil.saveServerPort(freePort()); // only the saved reply brings it back
        // The port and token are both spoiled first, so only values saved from the GetServerInfo
        // reply can pass the checks at 448 and 449.
        SharedPreferencesUtil.saveAccessToken("");
        AppServerManager.getInstance().regServerInfo(SharedPreferencesUtil.getLoginCustomId());
        // A new GetAreaList request shows that the area screen refreshed after the broadcast.
        waitFor(() -> m_server.lastRequest("GetAreaList") != hmAreaReq);

        assertEquals("S32|" + SharedPreferencesUtil.getLoginCustomId(), m_server.lastRequest("GetServerInfo").get("CustomId"));
        assertEquals(m_server.getTcpPort(), SharedPreferencesUtil.getServerPort());
        assertFalse(SharedPreferencesUtil.getAccessToken().isEmpty());
        boolean bSent = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Any broadcast with this action and extra 100 counts; -1 is the default when the
            // extra is absent.
            bSent |= "ACTION_UPDATE_SERVER_INFO".equals(intent.getAction()) && intent.getIntExtra("IT_ACCESS_TOKEN_UPDATE", -1) == 100;
        }
        assertTrue(bSent);
    }
}
