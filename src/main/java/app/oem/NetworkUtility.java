/*
 * Talks to a web service that answers in XML. post sends form-encoded parameters to baseUrl plus
 * an action name and returns the raw response body. parseResponse turns that body into a plain
 * string chosen by the call's RequestType. getElementText and getNodeText pull out the first text
 * value of an element and fall back to an empty string. post blocks until the response is read, so
 * it cannot run on Android's main thread.
 */
package app.oem;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NetworkUtility {

    /**
     * Each uAction is appended directly to this prefix to form the request path.
     */
    private static String baseUrl = "https://webservice.example/Service.asmx/";

    /**
     * Writes uData as a UTF-8 form-encoded body. On HTTP 200 the response lines are joined with no
     * separator, so line breaks are lost; any other status yields an empty string. IOExceptions
     * reach the caller, and the finally block disconnects in every case.
     */
    public static String post(RequestType uType, HashMap<String, String> uData, String uAction) throws IOException {
        String retVal             = "";
        String method             = baseUrl+uAction;
        URL url                   = new URL(method);
        Log.e("NetWorkUtility: ",url.toString());

        System.out.println("Post parameters : " + uData.keySet());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
        // Read timeout 10 s, connect timeout 15 s; exceeding either throws to the caller.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(encodeParams(uData));
        writer.flush();
        // The body is fully written and closed before getResponseCode, which completes the request
        // and waits for the status line.
        writer.close();
        os.close();
        conn.connect();
        int responseCode=conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            String line;
            // No charset is given here, so the body is decoded with the platform default.
            BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line=br.readLine()) != null) {
                retVal+=line;
            }
            br.close();
            Log.e("NetWorkUtility: ",retVal);
        }
        else {
            Log.e("RESPONCE NOT SUCESS","");
        }
        System.out.println("Response Code : " + responseCode);
        } finally {
            conn.disconnect();
        }
        return(retVal);
    }

    public enum RequestType{
        SAVE,
        LOGIN,
        REGISTER,
        SENDLOCATION,
        SEND_PERIODIC_TIME,
        GETLATLONG,
        STARTTRIP,
        TRACKDEVICE,
        GETROUTE,
        GETTRACKINGDEVICES,
        ENDTRIP
    }

//____________________________________________ XML Parsing Methods _________________________________

    public static String parseResponse(String uResponse, RequestType uType){
        // Returns "" when the text cannot be parsed, and null for types with no branch, such as
        // SEND_PERIODIC_TIME and GETTRACKINGDEVICES. For most other types it returns the first
        // text inside the first string element, or "" when there is none.
        DocumentBuilder docBuilder    = null;
        Document doc                  = null;
        DocumentBuilderFactory dbf    = DocumentBuilderFactory.newInstance();
        // document type declarations and entity expansion are not accepted
        dbf.setExpandEntityReferences(false);
        try {
            // If the parser does not support this feature, the exception is ignored and parsing
            // goes ahead with only the entity setting applied.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }

        try {
            docBuilder = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(uResponse));
            doc = docBuilder.parse(is);
        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
        }
        if(doc == null) {
            return "";
        }
        if(uType == RequestType.SAVE) {
            return getNodeText((Element) doc.getElementsByTagName("string").item(0));
        }
        else if(uType == RequestType.REGISTER) {
            // Expects at least one RegistrationResp element, since both lookups run on item(0).
            // Example: ActivationKey "ABC" and RID "7" give "ABC:7".
            NodeList nodeList = doc.getElementsByTagName("RegistrationResp");
            return getElementText((Element)nodeList.item(0), "ActivationKey")+":"+getElementText((Element)nodeList.item(0), "RID");
        }
        else if(uType == RequestType.LOGIN) {
            NodeList userNodes = doc.getElementsByTagName("RegistrationResp");
            // ":RID" is appended only for AlreadyRegistered or True; any other key text is
            // returned alone.
            String retValue =getElementText((Element)userNodes.item(0), "ActivationKey");
            if(retValue.equals("AlreadyRegistered")||retValue.equals("True")) {
                retValue += ":"+getElementText((Element)userNodes.item(0), "RID");
            }
            return retValue;
        }
        else if(uType == RequestType.SENDLOCATION) {
            return getNodeText((Element)doc.getElementsByTagName("string").item(0));
        }

        else if(uType == RequestType.GETLATLONG) {
            return getNodeText((Element)doc.getElementsByTagName("string").item(0));
        }

        else if(uType == RequestType.STARTTRIP) {
            return getNodeText((Element)doc.getElementsByTagName("string").item(0));
        }

        else if(uType == RequestType.TRACKDEVICE) {
            return getNodeText((Element)doc.getElementsByTagName("string").item(0));
        }

        else if(uType == RequestType.GETROUTE) {
            return getNodeText((Element)doc.getElementsByTagName("string").item(0));
        }

        else if(uType == RequestType.ENDTRIP) {
            return getNodeText((Element)doc.getElementsByTagName("string").item(0));
        }


        else {
            return null;
        }
    }

    /**
     * Joins key=value pairs with &, encoding both sides as UTF-8, e.g. {"name":"a b"} becomes
     * "name=a+b". Pair order follows HashMap iteration, which is not specified.
     */
    private static String encodeParams(HashMap<String, String> uParams) throws UnsupportedEncodingException {
        StringBuilder sbParams = new StringBuilder();
        boolean bFirst = true;
        for (Map.Entry<String, String> entry : uParams.entrySet()) {
            if (bFirst) bFirst = false;
            else sbParams.append("&");
            sbParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sbParams.append("=");
            sbParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sbParams.toString();
    }

    /**
     * uParent must not be null; a missing child makes item(0) null, which getNodeText turns into
     * "".
     */
    public static String getElementText(Element uParent, String uTagName){
        return(getNodeText(uParent.getElementsByTagName(uTagName).item(0)));
    }

    /**
     * Only the first direct text child counts, so <a>x<b/>y</a> gives "x"; a null node or an
     * element without a text child gives "".
     */
    public static String getNodeText(Node uNode){
        if(uNode != null){
            if(uNode.hasChildNodes()){
                for(Node child = uNode.getFirstChild();child != null;child = child.getNextSibling()){
                    if(child.getNodeType() == Node.TEXT_NODE){
                        return(child.getNodeValue());
                    }
                }
            }
        }
        return("");
    }
}
