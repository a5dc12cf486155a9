// Stand-in for the host application's invoice/recruit API helper: sends the service requests and reads their answers.
package com.zoho.creator.deluge.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The services take their record as XML in the XMLString parameter (as the callers build it,
 * e.g. {@code <Estimate><CustomerID>1</CustomerID>...</Estimate>}) and answer in XML or JSON.
 */
public class APIUtil {

    private APIUtil() {
    }

    /**
     * Sends the parameters to url, form-encoded for "post" and in the query for any other method,
     * and returns the answer's body. Null values are left out. Throws IllegalStateException when
     * the request cannot be made.
     */
    public static String getResponse(String url, HashMap<?, ?> params, String method) {
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                pairs.add(new BasicNameValuePair(entry.getKey().toString(), entry.getValue().toString()));
            }
        }
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpUriRequest request;
            if ("post".equalsIgnoreCase(method)) {
                HttpPost post = new HttpPost(url);
                post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
                request = post;
            } else {
                request = new HttpGet(new URIBuilder(url).addParameters(pairs).build());
            }
            return client.execute(request, response -> response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Request to " + url + " failed: " + e.getMessage(), e);
        }
    }

    /** One {@code <EstimateItem>} with an element per entry of the item, e.g. {@code <Price>5</Price>}. */
    public static String getEstimateItems(HashMap<Object, Object> items) {
        return element("EstimateItem", items);
    }

    private static String element(String name, Map<?, ?> fields) {
        StringBuilder xml = new StringBuilder("<").append(name).append('>');
        for (Map.Entry<?, ?> entry : fields.entrySet()) {
            String key = String.valueOf(entry.getKey());
            xml.append('<').append(key).append('>').append(escape(String.valueOf(entry.getValue()))).append("</")
                    .append(key).append('>');
        }
        return xml.append("</").append(name).append('>').toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Reads a JSON answer into list: every JSON object holding both keyList keys (a name key and a
     * value key, such as "val" and "content", or "code" and "message") gives the entry
     * name -> value. Objects that stand together in one array make one map; an object standing
     * alone makes a map of its own. Text that is not JSON gives no map.
     */
    public static List<Object> getJSONAsList(String json, ArrayList<Object> list, List<String> keyList) {
        if (json == null || keyList == null || keyList.size() < 2) {
            return list;
        }
        try {
            collect(new JSONTokener(json).nextValue(), list, keyList.get(0), keyList.get(1));
        } catch (RuntimeException e) {
            // not JSON: nothing to read
        }
        return list;
    }

    private static void collect(Object node, List<Object> list, String nameKey, String valueKey) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.has(nameKey) && object.has(valueKey)) {
                HashMap<String, Object> map = new HashMap<>();
                map.put(String.valueOf(object.get(nameKey)), object.get(valueKey));
                list.add(map);
                return;
            }
            for (String key : object.keySet()) {
                collect(object.get(key), list, nameKey, valueKey);
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            HashMap<String, Object> map = new HashMap<>();
            for (int i = 0; i < array.length(); i++) {
                Object element = array.get(i);
                if (element instanceof JSONObject && ((JSONObject) element).has(nameKey)
                        && ((JSONObject) element).has(valueKey)) {
                    map.put(String.valueOf(((JSONObject) element).get(nameKey)), ((JSONObject) element).get(valueKey));
                } else {
                    collect(element, list, nameKey, valueKey);
                }
            }
            if (!map.isEmpty()) {
                list.add(map);
            }
        }
    }

    /**
     * The id of the customer named params' CustomerName: looked up through searchUrl, and added
     * through addUrl ({@code <Customer><Name>..</Name></Customer>}) when the search finds none.
     * Null when neither answer holds a CustomerID.
     */
    public static Long findAndAddCustom(String addUrl, String searchUrl, HashMap<Object, Object> params,
            String companyName) {
        HashMap<Object, Object> request = new HashMap<>(params);
        if (companyName != null) {
            request.put("CompanyName", companyName);
        }
        String customerName = String.valueOf(params.get("CustomerName"));
        String id = customerId(getResponse(searchUrl, request, "get"), customerName, true);
        if (id == null) {
            request.put("XMLString", "<Customer><Name>" + escape(customerName) + "</Name></Customer>");
            id = customerId(getResponse(addUrl, request, "post"), customerName, false);
        }
        return id == null ? null : Long.valueOf(id.trim());
    }

    /** The CustomerID of the customer with the name, or of the only/first customer when exact is false. */
    private static String customerId(String xml, String customerName, boolean exact) {
        Document document = parse(xml);
        if (document == null) {
            return null;
        }
        NodeList ids = document.getElementsByTagName("CustomerID");
        NodeList names = document.getElementsByTagName("Name");
        for (int i = 0; i < ids.getLength(); i++) {
            if (i < names.getLength() && customerName.equals(names.item(i).getTextContent().trim())) {
                return ids.item(i).getTextContent();
            }
        }
        return !exact && ids.getLength() > 0 ? ids.item(0).getTextContent() : null;
    }

    private static Document parse(String xml) {
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Posts an invoice for params' customerId with params' Items (a list of maps, one
     * {@code <InvoiceItem>} each) and returns the answer.
     */
    public static Object createInvoice(String url, HashMap<Object, Object> params, boolean send, String companyName) {
        StringBuilder xml = new StringBuilder("<Invoice><CustomerID>").append(params.get("customerId"))
                .append("</CustomerID><InvoiceItems>");
        Object items = params.get("Items");
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                if (item instanceof Map) {
                    xml.append(element("InvoiceItem", (Map<?, ?>) item));
                }
            }
        }
        xml.append("</InvoiceItems></Invoice>");
        HashMap<Object, Object> request = new HashMap<>(params);
        request.remove("Items");
        request.put("XMLString", xml.toString());
        request.put("Send", send);
        if (companyName != null) {
            request.put("CompanyName", companyName);
        }
        return getResponse(url, request, "post");
    }
}
