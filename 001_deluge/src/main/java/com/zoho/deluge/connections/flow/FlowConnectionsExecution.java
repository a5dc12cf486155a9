/*
 * Resolves a stored connection to the authentication data needed to call its service through the
 * remote connections API. getAuthenticationDetails finds the connection row by link name and
 * service number and passes its id to getConnectionDetails. getConnectionDetails maps local ids to
 * remote ids, packs them as a JSON array request body together with the target URL, method and
 * query pairs, and calls the bulk-details constant of FlowAPIExecution. The headers, parameters
 * and selected fields of the first returned connection are copied into a map keyed by
 * FlowConstantsExecution names. Instances only carry a connection id and link name for the
 * IConnections interface.
 */
package com.zoho.deluge.connections.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.connections.Connections;
import com.zoho.deluge.connections.IConnections;
import com.zoho.deluge.connections.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are plain holders; all lookup work is done in the static methods.
 */
public class FlowConnectionsExecution implements IConnections {

    private Long connectionId;
    private String connectionLinkName;

    public FlowConnectionsExecution() {

    }

    public FlowConnectionsExecution(Long connectionId, String connectionLinkName) {
        this.connectionId = connectionId;
        this.connectionLinkName = connectionLinkName;
    }
    private static final Logger LOGGER = Logger.getLogger(FlowConnectionsExecution.class.getName());

    /**
     * Maps each local connection id to its Flow connection id, calls the bulk-details endpoint,
     * and turns the first returned connection into an auth map. headerMap and paramMap are always
     * present, empty by default, so callers can read them even on failure. If an exception is
     * caught, the map has "status" false and an error "statusMessage".
     */
    public static HashMap<String, Object> getConnectionDetails(ArrayList<Long> connectionIds, String sharedBy, Integer zohoServiceNumber, String zohoServiceName, Long zuId, String url, String type, HashMap<Object, Object> queryparams) {
        HashMap<String, Object> authMap = new HashMap<String, Object>();
        authMap.put(FlowConstantsExecution.HEADERMAP, new HashMap<String, String>());
        authMap.put(FlowConstantsExecution.PARAMMAP, new HashMap<String, String>());
        try {
            // The org id comes from the service number and sharedBy, and it is later sent as the
            // scope header.
            Long flowOrgId = ClientServiceFactory.getInstance().getConnectionMeta().getOrg(zohoServiceNumber, sharedBy);
            FlowPOJOExecution flow = new FlowPOJOExecution();
            JSONArray ids = new JSONArray();
            // Ids are added in input order, so the request body is a JSON array of remote ids such
            // as [101,102].
            for (int i = 0; i < connectionIds.size(); i++) {
                ids.put(getFlowConnectionIdByConnectionId(connectionIds.get(i), sharedBy, zohoServiceNumber));
            }
            flow.setRequestBody(ids.toString());
            flow.setOrgId(flowOrgId);
            flow.setServiceName(zohoServiceName);
            Map invokeUrlTaskMap = new HashMap<>();
            if (url != null) {
                // The query part is split off so the service receives the bare path in request_uri
                // and the pairs in request_params. For example, "/items?a=1&b=2" gives url
                // "/items" and the map {a=1, b=2}.
                if (url.contains("?")) {
                    String[] urlArray = url.split("\\?");
                    url = urlArray[0];
                    if (urlArray.length > 1) {
                        addQueryParametersfromUrl(urlArray[1], invokeUrlTaskMap);
                    }
                }
                flow.setUrl(url);
            }
            if (type != null) {
                flow.setTypeMethod(type);
            }
            // Explicit queryparams are merged after the URL pairs, so a key present in both keeps
            // the queryparams value.
            if (queryparams != null) {
                invokeUrlTaskMap.putAll(queryparams);
            }
            flow.setRequestMap(invokeUrlTaskMap);
            flow.setZuId(zuId);
            flow.setRemoteUserIp(ClientServiceFactory.getInstance().getConnectionMeta().getRemoteUserIpAddress());
            // Only the first element of the returned connections array is read, even when several
            // ids were sent. A missing or empty array throws, which ends in the catch block below.
            JSONObject flowResponse = FlowAPIExecution.GET_FLOW_CONNECTION_DETAILS_BULK.execute(flow).getJSONArray("connections").getJSONObject(0);
            if (flowResponse != null & flowResponse.has("status") && flowResponse.getString("status").equals("success")) {
                // Header and parameter values are read as strings, producing String-to-String maps
                // that replace the empty defaults.
                if (flowResponse.has(FlowConstantsExecution.HEADERS)) {
                    JSONObject headersJSON = flowResponse.getJSONObject(FlowConstantsExecution.HEADERS);
                    Iterator<?> headerIterator = headersJSON.keys();
                    HashMap<String, String> headerMap = new HashMap<String, String>();
                    while (headerIterator.hasNext()) {
                        String key = (String) headerIterator.next();
                        String value = headersJSON.getString(key);
                        headerMap.put(key, value);
                    }
                    authMap.put(FlowConstantsExecution.HEADERMAP, headerMap);
                }

                if (flowResponse.has(FlowConstantsExecution.PARAMETERS)) {
                    JSONObject parametersJSON = flowResponse.getJSONObject(FlowConstantsExecution.PARAMETERS);
                    Iterator<?> parametersIterator = parametersJSON.keys();
                    HashMap<String, String> parametersMap = new HashMap<String, String>();
                    while (parametersIterator.hasNext()) {
                        String key = (String) parametersIterator.next();
                        String value = parametersJSON.getString(key);
                        parametersMap.put(key, value);
                    }
                    authMap.put(FlowConstantsExecution.PARAMMAP, parametersMap);
                }

                // These optional fields are copied only when present, so callers must check that
                // the key exists before reading it.
                if (flowResponse.has(FlowConstantsExecution.SUBDOMAIN)) {
                    authMap.put(FlowConstantsExecution.SUBDOMAIN, flowResponse.getString(FlowConstantsExecution.SUBDOMAIN));
                }
                if (flowResponse.has(FlowConstantsExecution.SERVICENAME)) {
                    authMap.put(FlowConstantsExecution.SERVICENAME, flowResponse.getString(FlowConstantsExecution.SERVICENAME));
                }
                if (flowResponse.has(FlowConstantsExecution.REQUESTURI)) {
                    authMap.put(FlowConstantsExecution.REQUESTURI, flowResponse.getString(FlowConstantsExecution.REQUESTURI));
                }
                authMap.put("status", true);
                return authMap;
            } else if (flowResponse != null & flowResponse.has("status") && flowResponse.getString("status").equals("error")) {
                authMap.put("status", false);
                authMap.put("statusMessage", flowResponse.getString("message"));
            } else {
                authMap.put("status", false);
                authMap.put("statusMessage", "Error while fetching  the connection");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[connection Module][FlowConnectionsExecution][getConnectionDetails]Error while fetching connection Details", ex);
            authMap.put("status", false);
            authMap.put("statusMessage", "Error while fetching  the connection");
        }
        return authMap;
    }

    /**
     * Returns either the map from getConnectionDetails or a failure map holding only status and
     * statusMessage. Unlike the map from getConnectionDetails, this failure map has no headerMap
     * or paramMap. The lookup filters on ZOHO_SERVICE_NUMBER and LINK_NAME.
     */
    public static HashMap<String, Object> getAuthenticationDetails(String connectionLinkName, String sharedBy, Integer zohoServiceNumber, Long zuId, String url, String type, HashMap<Object, Object> queryparams, String zohoServiceName) throws JSONException {
        HashMap<String, Object> response = new HashMap<String, Object>();
        ArrayList<Long> connectionIds = new ArrayList<Long>();
        try {
            Criteria c1 = new Criteria(new Column("DRE_Connection_Details", "ZOHO_SERVICE_NUMBER"), zohoServiceNumber, 0);
            c1 = c1.and(new Criteria(new Column("DRE_Connection_Details", "LINK_NAME"), connectionLinkName, 0));
            DataObject connectionDataObject = Model.getDataObject(sharedBy, "DRE_Connection_Details", new ArrayList<Column>(Arrays.asList(new Column(null, "*"))), c1, null);
            // If the result has no DRE_Connection_Details table, the connection is treated as not
            // existing.
            if (connectionDataObject.containsTable("DRE_Connection_Details")) {
                // Only one row is read, so just one connection id is sent on.
                Row flowConnectionRow = connectionDataObject.getRow("DRE_Connection_Details");
                // CONNECTION_ID is converted through its text form, so the stored value only needs
                // to print as a number.
                connectionIds.add(Long.parseLong(flowConnectionRow.get("CONNECTION_ID") + ""));
                return getConnectionDetails(connectionIds, sharedBy, zohoServiceNumber, zohoServiceName, zuId, url, type, queryparams);
            } else {
                response.put("status", false);
                response.put("statusMessage", "Connection doesn't exist");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[connection Module][FlowConnectionsExecution][getAuthenticationDetails]Error while fetching connection Details", ex);
            response.put("status", false);
            response.put("statusMessage", "Error while fetching  the connection");
        }
        return response;
    }

    /**
     * Parses "a=1&b=2" into a=1 and b=2 without URL-decoding. A pair without "=" gets an empty value. A null
     * map is replaced only locally, so callers must pass a non-null map to receive the entries.
     */
    private static void addQueryParametersfromUrl(String queryString, Map<Object, Object> queryparams) {
        queryparams = queryparams == null ? new HashMap<>() : queryparams;
        String[] parameters = queryString.split("&");
        for (int i = 0; i < parameters.length; i++) {
            // The limit of 2 keeps any later "=" in the value, so "a=b=c" gives key a and value
            // "b=c". Because split drops trailing empty strings, "a=1&" adds only a, while
            // "a=1&&b=2" also adds an empty key with an empty value.
            String parameter[] = parameters[i].split("=", 2);
            queryparams.put(parameter[0], parameter.length > 1 ? parameter[1] : "");
        }
    }

    /**
     * Looks up FLOW_CONNECTION_ID for the local id and service number, then parses its text as
     * Long. If the lookup returns null, toString throws NullPointerException, which
     * getConnectionDetails catches and reports as a failed fetch.
     */
    private static Long getFlowConnectionIdByConnectionId(Long connectionId, String sharedBy, Integer zohoServiceNumber) {
        Criteria c1 = new Criteria(new Column("DRE_Connection_Details", "ZOHO_SERVICE_NUMBER"), zohoServiceNumber, 0);
        c1 = c1.and(new Criteria(new Column("DRE_Connection_Details", "CONNECTION_ID"), connectionId, 0));
        return Long.parseLong(getFlowConnectionfromDB("FLOW_CONNECTION_ID", c1, sharedBy).toString());
    }

    /**
     * Reads one column from the row found. A DataAccessException is logged and returned as null;
     * other exceptions reach the caller.
     */
    private static Object getFlowConnectionfromDB(String column, Criteria c1, String sharedBy) {
        try {
            DataObject connectionDataObject = Model.getDataObject(sharedBy, "DRE_Connection_Details", new ArrayList<Column>(Arrays.asList(new Column(null, "*"))), c1, null);
            Row flowConnectionRow = connectionDataObject.getRow("DRE_Connection_Details");
            return flowConnectionRow.get(column);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "[connection Module][FlowConnectionsExecution][getConnectionDetails]Error while fetching ConnectionId", ex);
            return null;
        }

    }

    /**
     * Returns null when no id is found for the link name or when the lookup throws
     * DataAccessException.
     */
    public static FlowConnectionsExecution getFlowConnection(String connectionLinkName, String sharedBy, Integer zohoServiceNumber, Long zuId) {
        FlowConnectionsExecution connection = null;
        try {
            Long conenctionId = Connections.getConnectionIdByLinkName(connectionLinkName, sharedBy, zohoServiceNumber);
            if (conenctionId != null) {
                connection = new FlowConnectionsExecution(conenctionId, connectionLinkName);
            }
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "[connection Module][FlowConnectionsExecution][getFlowConnection]Error while fetching connectionId.", ex);
        }
        return connection;
    }

    /**
     * Returns whatever Connections.getConnectionById returns, or null after a DataAccessException.
     */
    public static FlowConnectionsExecution getFlowConnectionById(Long connectionId, String sharedBy, Integer zohoServiceNumber, Long zuId) {
        FlowConnectionsExecution connection = null;
        try {
            connection = Connections.getConnectionById(connectionId, sharedBy, zohoServiceNumber);
            return connection;
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "[connection Module][FlowConnectionsExecution][getFlowConnection]Error while fetching connectionId.", ex);
        }
        return null;
    }

    @Override
    public Long getConnectedServiceId() {
        return this.connectionId;
    }

    @Override
    public String getConnectionLinkName() {
        return this.connectionLinkName;
    }

    public void setConnectionId(Long connectionId) {
        this.connectionId = connectionId;
    }

    /**
     * These answers are fixed and do not depend on the stored id or link name.
     */
    @Override
    public Boolean isDREConnection() {
        return false;
    }
    @Override
    public Boolean getIsUserDefined() {
        return true;
    }
}
