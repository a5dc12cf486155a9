/*
 * Describes two remote connection API calls as enum constants, each holding a path template, an
 * HTTP method, a scope string and the security query parameters to append. execute prefixes the
 * integration base URL to the path from getActualURL, which fills the {ORGID} and {connectionId}
 * placeholders and then appends security items through addSecurityItems. It then picks the request
 * class from httpType, attaches the headers built by getHeaders, sends the call with a fresh
 * client, and folds the outcome into a JSON object. In that object, "status" tells callers whether
 * the reply was 200. The inputs for each call arrive in a FlowPOJOExecution that the caller fills.
 */
package com.zoho.deluge.connections.flow;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.workengine.services.connection.ConnectionInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MIME;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order of entries in each constant's requiredSecurityInfo decides the order of the appended
 * query parameters.
 */
public enum FlowAPIExecution {
    /**
     * This is the only constant for which getParameters builds form fields; its path has no
     * placeholders, so a null orgId or connectionId does not affect URL building.
     */
    GET_FLOW_CONNECTION_DETAILS_BULK("GETCONNECTIONDETAILSBULK", "/api/connections/details", "POST", "ZohoFlow.connections.ALL", new String[]{"iscsignature", "user_zuid"}),
    /**
     * Both placeholders appear in this path, so getActualURL calls toString on orgId and
     * connectionId, and both must be non-null for this constant.
     */
    GET_FLOW_CONNECTION_STATUS("GETCONNECTIONSTATUS", "/api/{ORGID}/connections/{connectionId}/status", "GET", "ZohoFlow.connections.ALL", new String[]{"iscsignature", "user_zuid"});

    private String apiName;
    private String apiURL;
    private String httpType;
    private String oAuthScope;
    /**
     * addSecurityItems handles only "iscsignature" and "user_zuid"; it skips any other entry
     * without adding it.
     */
    private String[] requiredSecurityInfo;

    private final static Logger LOGGER = Logger.getLogger(FlowAPIExecution.class.getName());

    private FlowAPIExecution(String apiName, String apiURL, String httpType, String oAuthScope, String[] requiredSecurityInfo) {
        this.apiName = apiName;
        this.apiURL = apiURL;
        this.httpType = httpType;
        this.oAuthScope = oAuthScope;
        this.requiredSecurityInfo = requiredSecurityInfo;
    }

    public String getFlowAPIName() {
        return this.apiName;
    }

    public String getApiName() {
        return apiName;
    }

    /**
     * Each enum constant is a single shared instance, so this setter and the others change the
     * value for every later call on that constant, across all threads.
     */
    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getApiURL() {
        return apiURL;
    }

    public void setApiURL(String apiURL) {
        this.apiURL = apiURL;
    }

    public String getHttpType() {
        return httpType;
    }

    public void setHttpType(String httpType) {
        this.httpType = httpType;
    }

    public String getoAuthScope() {
        return oAuthScope;
    }

    public void setoAuthScope(String oAuthScope) {
        this.oAuthScope = oAuthScope;
    }

    public String[] getRequiredSecurityInfo() {
        return requiredSecurityInfo;
    }

    public void setRequiredSecurityInfo(String[] requiredSecurityInfo) {
        this.requiredSecurityInfo = requiredSecurityInfo;
    }

    /**
     * Adds each item as a query parameter, using "?" if the URL has none yet and "&" otherwise.
     * For example, for signature S and zuId 42, "/api/connections/details" becomes
     * "/api/connections/details?iscsignature=S&user_zuid=42". Values are concatenated without URL
     * encoding, and a null zuId is written as the text "null".
     */
    private String addSecurityItems(String urlString, Long zuId) throws Exception {
        String sign;
        for (String items : this.getRequiredSecurityInfo()) {
            if (items.equals("iscsignature")) {
                // The signature is fetched again on each call, not cached on the constant.
                sign = ClientServiceFactory.getInstance().getConnectionMeta().getISCSignature();
                urlString = urlString.contains("?") ? urlString + "&" + items + "=" + sign : urlString + "?" + items + "=" + sign;
            } else if (items.equals("user_zuid")) {
                urlString = urlString.contains("?") ? urlString + "&" + items + "=" + zuId : urlString + "?" + items + "=" + zuId;
            }
        }
        return urlString;
    }

    /**
     * Example: orgId 7, connectionId 9 and zuId 42 on the status constant give
     * "/api/7/connections/9/status?iscsignature=S&user_zuid=42". If adding the security items
     * throws, the error is logged and the URL comes back with its placeholders filled but without
     * those items.
     */
    private String getActualURL(Long orgId, Long connectionId, Long zuId) {
        String url = this.apiURL;
        url = url.contains("{ORGID}") ? this.apiURL.replace("{ORGID}", orgId.toString()) : url;
        url = url.contains("{connectionId}") ? url.replace("{connectionId}", connectionId.toString()) : url;
        try {
            url = addSecurityItems(url, zuId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[connection Module][FlowAPIExecution][getActualURL]Error while forming url", ex);
        }
        return url;
    }

    /**
     * A new map is built for each request. The scope header carries the org id as text, and
     * remote_user_ip is added only when it is known.
     */
    private HashMap<String, String> getHeaders(String zohoServiceName, String orgId, String remoteUserIP) {
        HashMap<String, String> header = new HashMap<>();
        header.put("User-Agent", "Deluge");
        header.put("X-ZOHO-SERVICE", "DRE_" + zohoServiceName);
        header.put("scope", orgId);
        if (remoteUserIP != null) {
            header.put("remote_user_ip", remoteUserIP);
        }
        return header;
    }

    /**
     * addHeader appends rather than replaces, so a name already set on the request would be sent
     * twice. A null map adds nothing.
     */
    private void setHeaders(Map<String, String> headers, HttpRequestBase request) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Only the bulk-details constant gets fields from the input; every other constant gets a new,
     * empty, mutable list.
     */
    public List<NameValuePair> getParameters(FlowPOJOExecution flow) {
        switch (this) {
            case GET_FLOW_CONNECTION_DETAILS_BULK:
                return getflowConnectionDetailsBulkParameter(flow.getUrl(), flow.getTypeMethod(), flow.getRequestMap());
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Each field is added only when its input is non-null, so the list can be empty. requestMap is
     * turned into JSON text, so {a="1"} becomes request_params={"a":"1"}.
     */
    public static List<NameValuePair> getflowConnectionDetailsBulkParameter(String url, String type, Map<Object, Object> requestMap) {
        List<NameValuePair> param = new ArrayList<>();
        if (url != null) {
            param.add(new BasicNameValuePair("request_uri", url));
        }
        if (type != null) {
            param.add(new BasicNameValuePair("request_method", type));
        }
        if (requestMap != null) {
            param.add(new BasicNameValuePair("request_params", new JSONObject(requestMap).toString()));
        }
        return param;
    }

    /**
     * Any exception inside the request block becomes status false, with error_message holding the
     * exception text. On 200, the body is parsed as a JSON object and status true is added to it.
     * On any other code, the body is not read and status_code carries the code.
     */
    public JSONObject execute(FlowPOJOExecution flow) throws JSONException {
        JSONObject response = new JSONObject();
        // A new client is created for each call and closed at the end, so calls share no
        // connection pool.
        CloseableHttpClient client = HttpClients.createDefault();
        List<NameValuePair> params = null;
        CloseableHttpResponse httpResponse = null;
        String responseString = null;
        ConnectionInterface connectionInterface = ClientServiceFactory.getInstance().getConnectionMeta();
        // The integration base URL is looked up on every call and prefixed to the filled path.
        String url = connectionInterface.getIntegrationUrl("integrationFlowUrl") + this.getActualURL(flow.getOrgId(), flow.getConnectionId(), flow.getZuId());
        try {
            switch (this.getHttpType()) {
                case "POST": {
                    HttpPost httpPost = new HttpPost(url);
                    params = this.getParameters(flow);
                    httpPost.setEntity(new UrlEncodedFormEntity(params));
                    setHeaders(getHeaders(flow.getServiceName(), flow.getOrgId().toString(), flow.getRemoteUserIp()), httpPost);
                    if (flow.getRequestBody() != null) {
                        httpPost.setEntity(new StringEntity(flow.getRequestBody(), ContentType.create("plain/text", MIME.UTF8_CHARSET)));
                    }
                    httpResponse = client.execute(httpPost);
                    break;
                }
                case "PUT": {
                    HttpPut httpPut = new HttpPut(url);
                    // PUT sends an empty form-encoded entity; no values from the input are used.
                    params = new ArrayList<>();
                    httpPut.setEntity(new UrlEncodedFormEntity(params));
                    setHeaders(getHeaders(flow.getServiceName(), flow.getOrgId().toString(), flow.getRemoteUserIp()), httpPut);
                    httpResponse = client.execute(httpPut);
                    break;
                }
                // GET sends only the URL and headers, with no entity.
                case "GET": {
                    HttpGet httpGet = new HttpGet(url);
                    setHeaders(getHeaders(flow.getServiceName(), flow.getOrgId().toString(), flow.getRemoteUserIp()), httpGet);
                    httpResponse = client.execute(httpGet);
                    break;
                }
                case "DELETE": {
                    HttpDelete httpDelete = new HttpDelete(url);
                    params = new ArrayList<>();
                    setHeaders(getHeaders(flow.getServiceName(), flow.getOrgId().toString(), flow.getRemoteUserIp()), httpDelete);
                    httpResponse = client.execute(httpDelete);
                    break;
                }
                default:
                    break;
            }
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                responseString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                response = new JSONObject(responseString);
                response.put("status", true);
                LOGGER.log(Level.SEVERE, "[Connections Module] [FlowAPI] [execute]  status code - {0}", 200);
            } else {
                response.put("status", false);
                response.put("status_code", httpResponse.getStatusLine().getStatusCode());
                LOGGER.log(Level.SEVERE, "[Connections Module] [FlowAPI] [execute] status code -{0} ", httpResponse.getStatusLine().getStatusCode());
            }
        } catch (Exception ex) {
            response.put("status", false);
            response.put("error_message", ex.toString());
            LOGGER.log(Level.SEVERE, "[Connections Module] [FlowAPI] [execute] [" + this.apiName + "] Exception ", ex);
        }
        // This runs after the catch block, so the client and response are closed on both the
        // success and failure paths. A close failure is only logged and leaves the returned
        // response unchanged.
        try {
            if (client != null) {
                client.close();
            }
            if (httpResponse != null) {
                httpResponse.close();
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "[Connections Module] [FlowAPI] [execute] unable to close the http resources ", ex);
        }
        return response;
    }
}
