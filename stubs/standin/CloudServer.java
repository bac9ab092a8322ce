/*
 * Stand-in for the app's cloud: the app server, the register server and the push server on one TCP
 * port, and the ad, picture, geocode and weather services on one HTTP port, all on 127.0.0.1.
 * It is not the real server: a small test server whose state lives in memory, seeded from
 * stubs/standin/cloud-data.json (relative to the project root) and changed by the requests.
 */
package standin;

import com.ndk.manage.NetManage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tech.xml.XmlDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class CloudServer {
    private static final String DATA_FILE = "stubs/standin/cloud-data.json";
    private static final String ERR_OK = "00";
    private static final String ERR_FAIL = "01";
    private static final int PAGE_SIZE = 20;
    private static final String[] DEV_KEYS = {"DevId", "Alias", "DevType", "DevState", "AlarmStatus", "Privacy", "NodeId", "ParentId"};

    private final ServerSocket m_serverSocket;
    private final HttpServer m_httpServer;
    private final List<Connection> m_listConnection = new CopyOnWriteArrayList<>();
    private final Map<String, HashMap<String, String>> m_hmLastRequest = new ConcurrentHashMap<>();
    private final Set<String> m_setPushOff = ConcurrentHashMap.newKeySet(); // IdentityIds whose PushEnable said F
    // Server state (records of String values), guarded by this
    private final List<HashMap<String, String>> m_listAccount;
    private final List<HashMap<String, String>> m_listArea;
    private final List<HashMap<String, String>> m_listDev;
    private final List<HashMap<String, String>> m_listShare;
    private final List<HashMap<String, String>> m_listAd;
    private final List<HashMap<String, String>> m_listPlace;

    private CloudServer(int s32TcpPort, int s32HttpPort) throws IOException {
        JSONObject jsonData = readData();
        m_listAccount = load(jsonData, "accounts");
        m_listArea = load(jsonData, "areas");
        m_listDev = load(jsonData, "devices");
        m_listShare = load(jsonData, "shares");
        m_listAd = load(jsonData, "ads");
        m_listPlace = load(jsonData, "places");
        m_serverSocket = new ServerSocket(s32TcpPort, 50, InetAddress.getLoopbackAddress());
        m_httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), s32HttpPort), 0);
        m_httpServer.createContext("/", this::handleHttp);
        m_httpServer.start();
        Thread thread = new Thread(this::acceptLoop, "CloudServer-accept");
        thread.setDaemon(true);
        thread.start();
    }

    public static CloudServer start(int tcpPort, int httpPort) throws IOException {
        return new CloudServer(tcpPort, httpPort);
    }

    public int getTcpPort() {
        return m_serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return m_httpServer.getAddress().getPort();
    }

    /**
     * Sends the message (XML or JSON text) as one frame with tap 0 to every connection logged in to
     * push with this account, unless its phone turned push off. Returns the number of connections reached.
     */
    public int push(String account, String message) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        int s32Count = 0;
        for (Connection connection : m_listConnection) {
            if (account.equals(connection.m_strPushAccount) && !m_setPushOff.contains(connection.m_strIdentityId)) {
                try {
                    connection.send(0, data);
                    s32Count++;
                } catch (IOException e) {
                    connection.close();
                }
            }
        }
        return s32Count;
    }

    // Typed fields of the last request of this command (null when none came)
    public HashMap<String, String> lastRequest(String cmd) {
        return m_hmLastRequest.get(cmd);
    }

    public void close() {
        try {
            m_serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Connection connection : m_listConnection) {
            connection.close();
        }
        m_httpServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 17886,
                args.length > 1 ? Integer.parseInt(args[1]) : 18080);
        System.out.println("CloudServer TCP " + server.getTcpPort() + " HTTP " + server.getHttpPort());
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String strLine;
        while ((strLine = reader.readLine()) != null) {
            String[] arrayPart = strLine.trim().split(" ", 3);
            if (arrayPart.length == 3 && "push".equals(arrayPart[0])) {
                System.out.println("pushed to " + server.push(arrayPart[1], arrayPart[2]) + " connection(s)");
            } else if (!strLine.trim().isEmpty()) {
                System.out.println("usage: push <account> <message>");
            }
        }
        // Standard input closed: serve on until the process is stopped
        Thread.currentThread().join();
    }

    private static JSONObject readData() throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static List<HashMap<String, String>> load(JSONObject jsonData, String key) throws IOException {
        List<HashMap<String, String>> list = new ArrayList<>();
        try {
            JSONArray jsonArray = jsonData.getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                HashMap<String, String> hmItem = new HashMap<>();
                for (Iterator<String> iter = jsonItem.keys(); iter.hasNext(); ) {
                    String strKey = iter.next();
                    hmItem.put(strKey, String.valueOf(jsonItem.get(strKey)));
                }
                list.add(hmItem);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return list;
    }

    private void acceptLoop() {
        while (!m_serverSocket.isClosed()) {
            try {
                Connection connection = new Connection(m_serverSocket.accept());
                m_listConnection.add(connection);
                Thread thread = new Thread(connection::run, "CloudServer-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // server socket closed
            }
        }
    }

    // One TCP client; replies and pushes share its output stream
    private class Connection {
        private final Socket m_socket;
        private final OutputStream m_out;
        private volatile String m_strPushAccount; // set by a right Login that asked for push
        private volatile String m_strIdentityId;

        Connection(Socket socket) throws IOException {
            m_socket = socket;
            m_out = new BufferedOutputStream(socket.getOutputStream());
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
                while (true) {
                    // Read here, not with NetManage.readFrame, which drops the tap the reply needs
                    int s32Length = in.readInt();
                    int s32Tap = in.readInt();
                    byte[] data = new byte[s32Length];
                    in.readFully(data);
                    byte[] reply = answer(this, data);
                    if (reply != null) {
                        send(s32Tap, reply);
                    }
                }
            } catch (IOException e) {
                // end of stream or closed
            } finally {
                m_listConnection.remove(this);
                close();
            }
        }

        synchronized void send(int s32Tap, byte[] data) throws IOException {
            NetManage.writeFrame(m_out, s32Tap, data);
            m_out.flush();
        }

        void close() {
            try {
                m_socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private byte[] answer(Connection connection, byte[] data) {
        Document document = XmlDevice.parseInStreamToDoc(new ByteArrayInputStream(data));
        String[] arrayLabels = document == null ? null : XmlDevice.getXmlLabel(document);
        if (arrayLabels == null || arrayLabels.length < 3) {
            return null;
        }
        String strCmd = arrayLabels[arrayLabels.length - 1];
        HashMap<String, String> hmReq = XmlDevice.parseThird(document);
        if (hmReq == null) {
            hmReq = new HashMap<>();
        }
        m_hmLastRequest.put(strCmd, hmReq);
        try {
            synchronized (this) {
                return handle(connection, strCmd, hmReq);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return reply(strCmd, ERR_FAIL);
        }
    }

    private byte[] handle(Connection connection, String strCmd, HashMap<String, String> hmReq) throws Exception {
        String strAccount = val(hmReq, "Account").isEmpty() ? val(hmReq, "ReqAccount") : val(hmReq, "Account");
        HashMap<String, String> hmAccount = find(m_listAccount, "Account", strAccount);
        String strDevId = val(hmReq, "DevId");
        HashMap<String, String> hmDev = find(m_listDev, "DevId", strDevId);
        boolean bOwner = hmDev != null && strAccount.equals(hmDev.get("Owner"));
        List<Map<String, Object>> list = new ArrayList<>();
        switch (strCmd) {
            case "GetServerInfo":
                return reply(strCmd, ERR_OK, "Ip", XmlDevice.setStrValue("127.0.0.1"), "Port", XmlDevice.setS32Value(getTcpPort()),
                        "AccessToken", XmlDevice.setStrValue(UUID.randomUUID().toString()));
            case "Login":
                if (hmAccount == null || !hmAccount.get("Psw").equals(val(hmReq, "Psw"))) {
                    return reply(strCmd, ERR_FAIL);
                }
                if ("T".equals(val(hmReq, "PushEn"))) {
                    connection.m_strIdentityId = val(hmReq, "IdentityId");
                    connection.m_strPushAccount = strAccount;
                }
                return reply(strCmd, ERR_OK);
            case "GetShareDevList": {
                int s32ReqMark = s32(hmReq, "ReqMark");
                String strReqMark = XmlDevice.setS32Value(s32ReqMark);
                if (hmAccount == null || (s32ReqMark != 1 && s32ReqMark != 2)) {
                    return listReply(strCmd, ERR_FAIL, list, "ReqMark", strReqMark, "Total", XmlDevice.setS32Value(0));
                }
                if (s32ReqMark == 2) {
                    // Devices of this account shared out, each with its ToAccount list
                    for (HashMap<String, String> hmItem : m_listDev) {
                        List<String> listTo = new ArrayList<>();
                        for (HashMap<String, String> hmShare : m_listShare) {
                            if (strAccount.equals(hmShare.get("FromAccount")) && hmItem.get("DevId").equals(hmShare.get("DevId"))) {
                                listTo.add(hmShare.get("ToAccount"));
                            }
                        }
                        if (!listTo.isEmpty()) {
                            LinkedHashMap<String, Object> hmOut = item(hmItem, "DevId");
                            hmOut.put("Sn", listTo);
                            list.add(hmOut);
                        }
                    }
                } else {
                    // Devices others share with this account
                    for (HashMap<String, String> hmShare : m_listShare) {
                        HashMap<String, String> hmItem = find(m_listDev, "DevId", hmShare.get("DevId"));
                        if (strAccount.equals(hmShare.get("ToAccount")) && hmItem != null) {
                            LinkedHashMap<String, Object> hmOut = new LinkedHashMap<>();
                            hmOut.put("FromAccount", XmlDevice.setStrValue(hmShare.get("FromAccount")));
                            hmOut.putAll(item(hmItem, "DevId", "Alias", "DevType", "DevState", "AlarmStatus", "ParentId"));
                            list.add(hmOut);
                        }
                    }
                }
                return listReply(strCmd, ERR_OK, list, "ReqMark", strReqMark, "Total", XmlDevice.setS32Value(list.size()));
            }
            default:
                break;
        }
        if (hmAccount == null) {
            return reply(strCmd, ERR_FAIL);
        }
        switch (strCmd) {
            case "GetAreaList":
            case "GetDevList": {
                boolean bArea = "GetAreaList".equals(strCmd);
                for (HashMap<String, String> hmItem : bArea ? m_listArea : m_listDev) {
                    if (strAccount.equals(hmItem.get("Owner"))) {
                        list.add(bArea ? item(hmItem, "NodeId", "ParentId", "NodeName") : item(hmItem, DEV_KEYS));
                    }
                }
                int s32Total = list.size();
                if (!bArea) {
                    int s32OffPos = Math.max(0, Math.min(s32Total, s32(hmReq, "OffPos")));
                    list = list.subList(s32OffPos, Math.min(s32Total, s32OffPos + PAGE_SIZE));
                }
                return listReply(strCmd, ERR_OK, list, "Total", XmlDevice.setS32Value(s32Total));
            }
            case "GetAccountInfo":
            case "ModifyAccountInfo": {
                // AccountId names the device; the owner or an account it is shared with may use it
                hmDev = find(m_listDev, "DevId", val(hmReq, "AccountId"));
                if (hmDev == null || !(strAccount.equals(hmDev.get("Owner")) || isShared(hmDev.get("DevId"), strAccount))) {
                    return "GetAccountInfo".equals(strCmd) ? listReply(strCmd, ERR_FAIL, list, "Total", XmlDevice.setS32Value(0)) : reply(strCmd, ERR_FAIL);
                }
                if ("ModifyAccountInfo".equals(strCmd)) {
                    if (val(hmReq, "Alias").isEmpty()) {
                        return reply(strCmd, ERR_FAIL);
                    }
                    hmDev.put("Alias", val(hmReq, "Alias"));
                    return reply(strCmd, ERR_OK);
                }
                LinkedHashMap<String, Object> hmOut = new LinkedHashMap<>();
                hmOut.put("AccountId", XmlDevice.setStrValue(hmDev.get("DevId")));
                hmOut.putAll(item(hmDev, "Alias", "DevType"));
                list.add(hmOut);
                return listReply(strCmd, ERR_OK, list, "Total", XmlDevice.setS32Value(1));
            }
            case "DelDev":
                if (!bOwner) {
                    return reply(strCmd, ERR_FAIL);
                }
                m_listDev.remove(hmDev);
                m_listShare.removeIf(hmShare -> strDevId.equals(hmShare.get("DevId")));
                return reply(strCmd, ERR_OK);
            case "ShareTo": {
                String strTo = val(hmReq, "ToAccount");
                if (!bOwner || strTo.equals(strAccount) || find(m_listAccount, "Account", strTo) == null) {
                    return reply(strCmd, ERR_FAIL);
                }
                if (!isShared(strDevId, strTo)) {
                    HashMap<String, String> hmShare = new HashMap<>();
                    hmShare.put("FromAccount", strAccount);
                    hmShare.put("ToAccount", strTo);
                    hmShare.put("DevId", strDevId);
                    m_listShare.add(hmShare);
                }
                return reply(strCmd, ERR_OK);
            }
            case "UnShareTo": {
                // ToAccount is a list like ",a,b,"
                List<String> listTo = Arrays.asList(val(hmReq, "ToAccount").split(","));
                boolean bRemoved = bOwner && m_listShare.removeIf(hmShare -> strDevId.equals(hmShare.get("DevId"))
                        && !hmShare.get("ToAccount").isEmpty() && listTo.contains(hmShare.get("ToAccount")));
                return reply(strCmd, bRemoved ? ERR_OK : ERR_FAIL);
            }
            case "DelShare": {
                // An empty DevId drops every device shared by FromAccount
                String strFrom = val(hmReq, "FromAccount");
                boolean bRemoved = !strFrom.isEmpty() && m_listShare.removeIf(hmShare -> strFrom.equals(hmShare.get("FromAccount"))
                        && strAccount.equals(hmShare.get("ToAccount")) && (strDevId.isEmpty() || strDevId.equals(hmShare.get("DevId"))));
                return reply(strCmd, bRemoved ? ERR_OK : ERR_FAIL);
            }
            case "GetJurisdiction":
                return reply(strCmd, ERR_OK, "Jurisdiction", XmlDevice.setStrValue(hmAccount.get("Jurisdiction")));
            case "PushEnable":
                if ("F".equals(val(hmReq, "PushEn"))) {
                    m_setPushOff.add(val(hmReq, "IdentityId"));
                } else {
                    m_setPushOff.remove(val(hmReq, "IdentityId"));
                }
                return reply(strCmd, ERR_OK);
            case "Pos":
                return reply(strCmd, ERR_OK);
            case "PreDistribute":
                return reply(strCmd, hmDev != null && !val(hmReq, "DevOwnerId").isEmpty() ? ERR_OK : ERR_FAIL);
            default:
                return reply(strCmd, ERR_FAIL);
        }
    }

    private boolean isShared(String strDevId, String strTo) {
        for (HashMap<String, String> hmShare : m_listShare) {
            if (strDevId.equals(hmShare.get("DevId")) && strTo.equals(hmShare.get("ToAccount"))) {
                return true;
            }
        }
        return false;
    }

    private static HashMap<String, String> find(List<HashMap<String, String>> list, String strKey, String strValue) {
        for (HashMap<String, String> hmItem : list) {
            if (strValue != null && strValue.equals(hmItem.get(strKey))) {
                return hmItem;
            }
        }
        return null;
    }

    // A request value without its type prefix ("" when absent)
    private static String val(HashMap<String, String> hmReq, String strKey) {
        String strValue = hmReq.get(strKey);
        if (strValue == null) {
            return "";
        }
        return strValue.substring(strValue.indexOf('|') + 1).trim();
    }

    private static int s32(HashMap<String, String> hmReq, String strKey) {
        try {
            return Integer.parseInt(val(hmReq, strKey));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // A list item of these record fields with typed values
    private static LinkedHashMap<String, Object> item(HashMap<String, String> hmRecord, String... arrayKey) {
        LinkedHashMap<String, Object> hmOut = new LinkedHashMap<>();
        for (String strKey : arrayKey) {
            String strValue = hmRecord.get(strKey);
            switch (strKey) {
                case "DevType":
                    hmOut.put(strKey, "S64|" + strValue);
                    break;
                case "NodeId":
                case "ParentId":
                case "DevState":
                case "AlarmStatus":
                case "Privacy":
                    hmOut.put(strKey, XmlDevice.setS32Value(Integer.parseInt(strValue)));
                    break;
                default:
                    hmOut.put(strKey, XmlDevice.setStrValue(strValue));
                    break;
            }
        }
        return hmOut;
    }

    // A reply with a bare Err and typed fields given as name, value pairs
    private static byte[] reply(String strCmd, String strErr, String... arrayField) {
        HashMap<String, String> hmReply = new HashMap<>();
        hmReply.put("Err", strErr);
        for (int i = 0; i + 1 < arrayField.length; i += 2) {
            hmReply.put(arrayField[i], arrayField[i + 1]);
        }
        return XmlDevice.setSimplePara("Pat", strCmd, hmReply);
    }

    // A reply with Err, the fields given and an Ln list; a List value becomes an Sn list of ToAccount
    private static byte[] listReply(String strCmd, String strErr, List<Map<String, Object>> list, String... arrayField) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element elementCmd = document.createElement(strCmd);
        document.appendChild(document.createElement("Root")).appendChild(document.createElement("Pat")).appendChild(elementCmd);
        add(elementCmd, "Err", strErr);
        for (int i = 0; i + 1 < arrayField.length; i += 2) {
            add(elementCmd, arrayField[i], arrayField[i + 1]);
        }
        Element elementLn = add(elementCmd, "Ln", null);
        for (Map<String, Object> hmItem : list) {
            Element elementL = add(elementLn, "L", null);
            for (Map.Entry<String, Object> entry : hmItem.entrySet()) {
                if (entry.getValue() instanceof List) {
                    Element elementSn = add(elementL, entry.getKey(), null);
                    for (Object objTo : (List<?>) entry.getValue()) {
                        add(add(elementSn, "S", null), "ToAccount", XmlDevice.setStrValue((String) objTo));
                    }
                } else {
                    add(elementL, entry.getKey(), (String) entry.getValue());
                }
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    private static Element add(Element parent, String strName, String strText) {
        Element element = parent.getOwnerDocument().createElement(strName);
        if (strText != null) {
            element.setTextContent(strText);
        }
        parent.appendChild(element);
        return element;
    }

    // HTTP: /adver, /pic/<n>.png, /geocode, /weather
    private void handleHttp(HttpExchange exchange) throws IOException {
        String strPath = exchange.getRequestURI().getPath();
        HashMap<String, String> hmQuery = query(exchange.getRequestURI().getRawQuery());
        int s32Code = 200;
        String strType = "application/json";
        byte[] body;
        try {
            if ("/adver".equals(strPath)) {
                JSONObject jsonReq = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (!"SelectAdvertisement".equals(jsonReq.optString("Cmd"))) {
                    throw new IllegalArgumentException("Cmd");
                }
                JSONArray jsonPics = new JSONArray();
                for (int i = 1; i <= m_listAd.size(); i++) {
                    jsonPics.put(new JSONObject().put("PicUrl", "http://127.0.0.1:" + getHttpPort() + "/pic/" + i + ".png"));
                }
                body = json(new JSONObject().put("ListData", new JSONArray().put(new JSONObject().put("PicUrlData", jsonPics))));
            } else if (strPath.startsWith("/pic/") && strPath.endsWith(".png")) {
                int s32Index = Integer.parseInt(strPath.substring(5, strPath.length() - 4)) - 1;
                if (s32Index < 0 || s32Index >= m_listAd.size()) {
                    s32Code = 404;
                    body = new byte[0];
                } else {
                    strType = "image/png";
                    body = png(Integer.decode(m_listAd.get(s32Index).get("Color")));
                }
            } else if ("/geocode".equals(strPath)) {
                // The data's place nearest to latlng
                String[] arrayLatLng = hmQuery.getOrDefault("latlng", "").split(",");
                // Only reverse lookup by latlng is served: without latlng, or with a number that
                // does not parse, the reply is an empty 400, whereas Google's Geocoding API
                // answers 200 with a status such as INVALID_REQUEST.
                double dLat = Double.parseDouble(arrayLatLng[0]);
                double dLng = Double.parseDouble(arrayLatLng[1]);
                HashMap<String, String> hmNearest = null;
                double dBest = Double.MAX_VALUE;
                for (HashMap<String, String> hmPlace : m_listPlace) {
                    double dY = Double.parseDouble(hmPlace.get("Lat")) - dLat;
                    double dX = Double.parseDouble(hmPlace.get("Lng")) - dLng;
                    // The pick is by squared difference in degrees, not the exact point Google
                    // reverse-geocodes; from (30, 120), places at (30, 121) and (31, 120) tie at
                    // 1.0, and the strict test keeps the one seeded first.
                    if (dY * dY + dX * dX < dBest) {
                        dBest = dY * dY + dX * dX;
                        hmNearest = hmPlace;
                    }
                }
                // Only one locality component comes back, where Google's results also carry other
                // components, formatted_address and geometry.
                JSONObject jsonComponent = new JSONObject().put("long_name", hmNearest.get("City"))
                        .put("types", new JSONArray().put("locality").put("political"));
                body = json(new JSONObject().put("status", "OK").put("results", new JSONArray()
                        .put(new JSONObject().put("address_components", new JSONArray().put(jsonComponent)))));
            } else if ("/weather".equals(strPath)) {
                // Cities match without spaces, as the app sends them
                String strCity = hmQuery.getOrDefault("city", "").replace(" ", "");
                JSONObject jsonWeather = new JSONObject().put("status", "unknown city");
                for (HashMap<String, String> hmPlace : m_listPlace) {
                    if (hmPlace.get("City").replace(" ", "").equalsIgnoreCase(strCity)) {
                        // Only cond.code and tmp are set; a HeWeather5 now block also carries the
                        // condition text, humidity, wind and more.
                        jsonWeather.put("status", "ok").put("now", new JSONObject()
                                .put("cond", new JSONObject().put("code", hmPlace.get("Code"))).put("tmp", hmPlace.get("Tmp")));
                    }
                }
                body = json(new JSONObject().put("code", "10000")
                        .put("result", new JSONObject().put("HeWeather5", new JSONArray().put(jsonWeather))));
            } else {
                s32Code = 404;
                body = new byte[0];
            }
        } catch (Exception e) {
            s32Code = 400;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", strType);
        exchange.sendResponseHeaders(s32Code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static HashMap<String, String> query(String strRaw) {
        HashMap<String, String> hmQuery = new HashMap<>();
        if (strRaw != null) {
            for (String strPair : strRaw.split("&")) {
                int s32Index = strPair.indexOf('=');
                if (s32Index > 0) {
                    hmQuery.put(URLDecoder.decode(strPair.substring(0, s32Index), StandardCharsets.UTF_8),
                            URLDecoder.decode(strPair.substring(s32Index + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return hmQuery;
    }

    private static byte[] json(JSONObject jsonObject) {
        return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
    }

    // A small PNG in one solid colour
    private static byte[] png(int s32Rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, s32Rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
