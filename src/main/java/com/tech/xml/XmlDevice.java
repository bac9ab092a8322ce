/*
 * Builds request bodies as three nested elements with one child per field, and reads replies back
 * into maps. Callers first get a Document from parseInStreamToDoc and the path of names down to
 * the command from getXmlLabel. They then pass both to parseReqIsSuccess or a parse method, which
 * finds the command element through getCmdElement and collects its leaf children with putLeafs.
 * Typed values keep their prefix unless getStrValue strips it, and nothing is kept between calls.
 */
package com.tech.xml;

import com.MaApplication;
import com.tech.util.LogUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes and reads the protocol XML: <Root><Second><Third>fields</Third></Second></Root>,
 * field values typed as "TYPE|value" (BOL, S32, S64, STR, PWD) or bare.
 */
public class XmlDevice {

    /**
     * Booleans are written as the letters T and F after the prefix, so true gives "BOL|T".
     */
    public static String setBolValue(boolean bValue) {
        return bValue ? "BOL|T" : "BOL|F";
    }

    public static String setS32Value(int s32Value) {
        return "S32|" + s32Value;
    }

    /**
     * Null is written as an empty string, so null and "" both give "STR|"; setPwdValue does the
     * same with its own prefix.
     */
    public static String setStrValue(String strValue) {
        return "STR|" + (strValue == null ? "" : strValue);
    }

    public static String setPwdValue(String strValue) {
        return "PWD|" + (strValue == null ? "" : strValue);
    }

    /**
     * Request with the fields in the map's order
     */
    public static byte[] setSimplePara(String strSecond, String strThird, HashMap<String, String> hmPara) {
        // Fields come out in the HashMap's iteration order, which follows insertion only when the
        // caller passes a LinkedHashMap.
        return createXml(strSecond, strThird, hmPara, hmPara.keySet());
    }

    /**
     * Request with the fields in the order of the array resource; keys the array does not name follow
     */
    public static byte[] setSimplePara(String strSecond, String strThird, HashMap<String, String> hmPara, int s32ArrayResId) {
        String[] arrayField = MaApplication.getContext().getResources().getStringArray(s32ArrayResId);
        // For example, array [A, B, C] with keys {C, X, A}: retainAll keeps A and C in array
        // order, drops B because the map lacks it, and addAll then appends X to give A, C, X.
        Set<String> setField = new LinkedHashSet<>(Arrays.asList(arrayField));
        setField.retainAll(hmPara.keySet());
        setField.addAll(hmPara.keySet());
        return createXml(strSecond, strThird, hmPara, setField);
    }

    /**
     * A key whose value is missing or null becomes an empty element. Any failure while building or
     * writing is logged and gives an empty array instead of an exception, so callers must check
     * the length.
     */
    private static byte[] createXml(String strSecond, String strThird, HashMap<String, String> hmPara, Set<String> setField) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("Root");
            Element second = doc.createElement(strSecond);
            Element third = doc.createElement(strThird);
            doc.appendChild(root);
            root.appendChild(second);
            second.appendChild(third);
            for (String strKey : setField) {
                Element field = doc.createElement(strKey);
                String strValue = hmPara.get(strKey);
                field.setTextContent(strValue == null ? "" : strValue);
                third.appendChild(field);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Only the elements are written, with no XML declaration, and the text is encoded as
            // UTF-8.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(doc), new StreamResult(baos));
            return baos.toByteArray();
        } catch (Exception e) {
            LogUtil.e("createXml " + strThird + ": " + e);
            return new byte[0];
        }
    }

    /**
     * "S32|5" -> 5; null or unparsable -> -1
     */
    public static int getS32Value(String strValue) {
        // Null becomes "" in getStrValue, which parseInt rejects, so null gives -1; "S32|abc"
        // gives -1 as well.
        try {
            return Integer.parseInt(getStrValue(strValue).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Same rules as getS32Value for 64-bit values: "S64|123" gives 123, and null or unparsable
     * text gives -1.
     */
    public static long getS64Value(String strValue) {
        try {
            return Long.parseLong(getStrValue(strValue).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Text after the first '|', the whole text when there is none, "" for null
     */
    public static String getStrValue(String strValue) {
        if (strValue == null) {
            return "";
        }
        // Only the first '|' splits the text, so "STR|a|b" gives "a|b".
        int s32Index = strValue.indexOf('|');
        return s32Index < 0 ? strValue : strValue.substring(s32Index + 1);
    }

    public static String getStrResult(String strValue) {
        // Returns exactly what getStrValue returns.
        return getStrValue(strValue);
    }

    /**
     * Bare number, 0 when null or bad
     */
    public static int changeStrToS32(String strValue) {
        try {
            // No prefix is removed here, so "S32|5" fails to parse and gives 0; a null argument
            // throws inside the try and also gives 0.
            return Integer.parseInt(strValue.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long changeStrToS64(String strValue) {
        // 64-bit form of changeStrToS32 with the same rules.
        try {
            return Long.parseLong(strValue.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getResultValue(Node node) {
        // Reads the node's typed text, so "S32|0" gives 0 and unparsable text gives -1; the node
        // must not be null.
        return getS32Value(node.getTextContent());
    }

    /**
     * null on error
     */
    public static Document parseInStreamToDoc(InputStream inputStream) {
        try {
            // Any parse or I/O failure is logged and gives null, so callers must check before
            // reading labels.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        } catch (Exception e) {
            LogUtil.e("parseInStreamToDoc: " + e);
            return null;
        }
    }

    /**
     * Element names from Root down to the command element
     */
    public static String[] getXmlLabel(Document doc) {
        if (doc == null || doc.getDocumentElement() == null) {
            // Returns null, not an empty array, so callers must check before passing the result
            // on.
            return null;
        }
        List<String> listLabel = new ArrayList<>();
        Element element = doc.getDocumentElement();
        listLabel.add(element.getNodeName());
        // Goes down while the current element has exactly one child element and that child has
        // element children of its own. For example, Root holding Host, Host holding GetInfo, and
        // GetInfo holding Err and Name gives [Root, Host, GetInfo]. A command element whose only
        // child is Ln with items adds Ln as well.
        while (true) {
            List<Element> listChild = getChildElements(element);
            if (listChild.size() != 1 || getChildElements(listChild.get(0)).isEmpty()) {
                break;
            }
            element = listChild.get(0);
            listLabel.add(element.getNodeName());
        }
        return listLabel.toArray(new String[0]);
    }

    /**
     * Err "00" under the command element
     */
    public static boolean parseReqIsSuccess(Document doc, String[] arrayLabels) {
        Element cmd = getCmdElement(doc, arrayLabels);
        if (cmd == null) {
            return false;
        }
        // Only the first Err child counts, and its prefix and surrounding spaces are removed
        // before comparing: "STR|00" and " 00 " pass, "0" does not.
        for (Element child : getChildElements(cmd)) {
            if ("Err".equals(child.getNodeName())) {
                return "00".equals(getStrValue(child.getTextContent()).trim());
            }
        }
        return false;
    }

    /**
     * Leaf fields of the command element, typed
     */
    public static HashMap<String, String> parseThird(Document doc) {
        // The map is empty rather than null when the document, its labels or the command element
        // are missing.
        HashMap<String, String> hmData = new HashMap<>();
        Element cmd = getCmdElement(doc, getXmlLabel(doc));
        if (cmd != null) {
            putLeafs(cmd, hmData, true);
        }
        return hmData;
    }

    /**
     * Leaf fields typed, "Ln" -> List of HashMap<String,String> typed
     */
    public static HashMap<String, Object> parseLnList(Document doc, String[] arrayLabels) {
        return parseLn(doc, arrayLabels, true);
    }

    /**
     * Leaf fields bare, "Ln" -> List of HashMap<String,Object> bare
     */
    public static HashMap<String, Object> parseLnListNoType(Document doc, String[] arrayLabels) {
        return parseLn(doc, arrayLabels, false);
    }

    private static HashMap<String, Object> parseLn(Document doc, String[] arrayLabels, boolean bType) {
        HashMap<String, Object> hmData = new HashMap<>();
        List<HashMap<String, Object>> listLn = new ArrayList<>();
        // Ln is put in first so the key is always there, holding an empty list, even when the
        // command element is missing; putLeafs skips Ln, so no field replaces it.
        hmData.put("Ln", listLn);
        Element cmd = getCmdElement(doc, arrayLabels);
        if (cmd == null) {
            return hmData;
        }
        putLeafs(cmd, hmData, bType);
        Element ln = getChild(cmd, "Ln");
        if (ln != null) {
            // Each child of Ln becomes a map of its own leaf fields, in document order; nested
            // elements inside an item, such as Sn, are left out.
            for (Element item : getChildElements(ln)) {
                HashMap<String, Object> hmItem = new HashMap<>();
                putLeafs(item, hmItem, bType);
                listLn.add(hmItem);
            }
        }
        return hmData;
    }

    /**
     * Each Ln item's strKey value -> its map (typed), with "Sn" -> List of HashMap<String,String> typed
     */
    public static LinkedHashMap<String, HashMap<String, Object>> parseLnSnList(Document doc, String[] arrayLabels, String strKey) {
        LinkedHashMap<String, HashMap<String, Object>> hmResult = new LinkedHashMap<>();
        Element cmd = getCmdElement(doc, arrayLabels);
        Element ln = cmd == null ? null : getChild(cmd, "Ln");
        if (ln == null) {
            return hmResult;
        }
        for (Element item : getChildElements(ln)) {
            HashMap<String, Object> hmItem = new HashMap<>();
            putLeafs(item, hmItem, true);
            List<HashMap<String, String>> listSn = new ArrayList<>();
            Element sn = getChild(item, "Sn");
            if (sn != null) {
                for (Element s : getChildElements(sn)) {
                    HashMap<String, String> hmSn = new HashMap<>();
                    putLeafs(s, hmSn, true);
                    listSn.add(hmSn);
                }
            }
            // Always set, to an empty list when the item has no Sn.
            hmItem.put("Sn", listSn);
            // The key is the item's typed value with its prefix, such as "STR|abc", or null when
            // the item lacks strKey. A repeated key replaces the earlier item but keeps the
            // earlier place in the LinkedHashMap.
            hmResult.put((String) hmItem.get(strKey), hmItem);
        }
        return hmResult;
    }

    /**
     * AlarmId of an InfoPush, without its type
     */
    public static String getInfoPushAlarmId(Document doc) {
        // A null document or a missing AlarmId gives "", since getStrValue maps null to "".
        return getStrValue(parseThird(doc).get("AlarmId"));
    }

    // Element under Root that the labels name, or null
    private static Element getCmdElement(Document doc, String[] arrayLabels) {
        if (doc == null || arrayLabels == null || arrayLabels.length == 0) {
            return null;
        }
        Element element = doc.getDocumentElement();
        // The first label must equal the root's own name; each later label picks the first child
        // with that name, and a missing step ends the walk with null.
        if (element == null || !arrayLabels[0].equals(element.getNodeName())) {
            return null;
        }
        for (int i = 1; i < arrayLabels.length && element != null; i++) {
            element = getChild(element, arrayLabels[i]);
        }
        return element;
    }

    private static Element getChild(Element parent, String strName) {
        // Returns the first match by name in document order, or null when there is none.
        for (Element child : getChildElements(parent)) {
            if (strName.equals(child.getNodeName())) {
                return child;
            }
        }
        return null;
    }

    private static List<Element> getChildElements(Element parent) {
        List<Element> listChild = new ArrayList<>();
        NodeList nodeList = parent.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Text, whitespace and comment nodes are skipped, so indentation in a reply does not
            // count as children.
            if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                listChild.add((Element) nodeList.item(i));
            }
        }
        return listChild;
    }

    // Child elements without element children (Ln and Sn excepted), typed or bare
    private static void putLeafs(Element parent, Map<String, ? super String> hmData, boolean bType) {
        for (Element child : getChildElements(parent)) {
            String strName = child.getNodeName();
            // An element with children of its own is not a field, and Ln and Sn are skipped even
            // when empty so the list parsers can set those keys themselves.
            if ("Ln".equals(strName) || "Sn".equals(strName) || !getChildElements(child).isEmpty()) {
                continue;
            }
            // getTextContent gives the element's whole text, and "" for an empty element.
            String strValue = child.getTextContent();
            hmData.put(strName, bType ? strValue : getStrValue(strValue));
        }
    }
}
