/*
 * Shared string keys, auth and parameter type lookups, and static helpers used across the
 * connections code. The helpers convert JSON arrays, look up the persistence and collaboration
 * beans, refresh OAuth 2.0 tokens and check a URL against allowed domains. Model and Scope call
 * the persistence lookup here with their dbName argument. The OAuth refresh reads a connection's
 * stored details and asks OAuth20 for a new token when an expiry is set. It writes and re-reads
 * the details only when the token changed. Every helper is static and keeps no state beyond the
 * logger.
 */
package com.zoho.deluge.connections;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.workengine.services.integration.OAuth20;
import com.zoho.workengine.services.integration.OAuthMetaParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Constants {

    private static final Logger LOGGER = Logger.getLogger(Constants.class.getName());
    public static final String ZOHO_SERVICE = "zoho";
    public static final String ZUID = "zuId";
    public static final String SHARED_BY = "sharedBy";
    public static final String USER_DEFINED = "isUserDefinedService";
    public static final String PUBLIC_DB = "Public";
    public static final String IS_ENCRYPTED = "isEncrypted";
    
    public static final String AUTH_TYPE_BASIC = "basic";
    public static final String AUTH_TYPE_OAUTH_2 = "oauth2";
    public static final String AUTH_TYPE_OAUTH_1 = "oauth1";
    public static final String AUTH_TYPE_API_KEY = "apikey";

    public static final String PARAM_QUERY_STRING = "Query String";
    public static final String PARAM_FORM_DATA = "Form Data";
    public static final String PARAM_HEADER = "Header";

    public static final String STATUS = "status";
    public static final String STATUS_MESSAGE = "statusMessage";

    
    public static final String INVALID_INPUT = "input missing or invalid";
    public static final String LINK_NAME_MISSING = "parameter linkName is missing";

    public static final String SHARED_BY_MISSING = "parameter sharedBy is missing";
	
	/**
	 * Each auth type pairs a numeric id with the name held in the matching AUTH_TYPE_ constant.
	 * Ids run from 3 for basic down to 0 for API key.
	 */
	public enum AuthTypes {
        BASIC(3, AUTH_TYPE_BASIC),
        OAUTH20(2, AUTH_TYPE_OAUTH_2),
        OAUTH10(1, AUTH_TYPE_OAUTH_1),
        APIKEY(0, AUTH_TYPE_API_KEY);

        private final Integer authId;
        private final String authName;

        private AuthTypes(Integer authId, String authName) {
            this.authId = authId;
            this.authName = authName;
        }

        public Integer getAuthId() {
            return authId;
        }

        public String getAuthName() {
            return authName;
        }

        /**
         * Matches the name ignoring case, so "OAuth2" finds OAUTH20. A null or unknown name
         * returns null rather than throwing.
         */
        public static AuthTypes fromString(String text) {

            if (text != null) {

                for (AuthTypes type : AuthTypes.values()) {

                    if (text.equalsIgnoreCase(type.getAuthName())) {

                        return type;

                    }

                }

            }

            return null;

        }

        /**
         * Looks up by numeric id with equals, so 2 gives OAUTH20. A null id or an id with no match
         * returns null.
         */
        public static AuthTypes fromString(Integer authType) {

            if (authType != null) {

                for (AuthTypes type : AuthTypes.values()) {

                    if (authType.equals(type.getAuthId())) {

                        return type;

                    }

                }

            }

            return null;

        }

    }
	
    
    /**
     * Declaration order differs from id order: header is 2 and form data is 1. Both lookups search
     * by value, so reordering the constants only changes the order of values().
     */
    public enum ParamTypes {
        QUERY_STRING(0, PARAM_QUERY_STRING),
        HEADER(2, PARAM_HEADER),
        FORM_DATA(1, PARAM_FORM_DATA);

        private final Integer paramId;
        private final String paramName;

        private ParamTypes(Integer paramId, String paramName) {
            this.paramId = paramId;
            this.paramName = paramName;
        }

        public Integer getParamId() {
            return paramId;
        }

        public String getParamName() {
            return paramName;
        }

        public static ParamTypes fromString(String text) {

            if (text != null) {

                for (ParamTypes type : ParamTypes.values()) {

                    if (text.equalsIgnoreCase(type.getParamName())) {

                        return type;

                    }

                }

            }

            return null;

        }

        public static ParamTypes fromString(Integer paramType) {

            if (paramType != null) {

                for (ParamTypes type : ParamTypes.values()) {

                    if (paramType.equals(type.getParamId())) {

                        return type;

                    }

                }

            }

            return null;

        }

    }
	
	
	/**
	 * Collects into a HashSet, so duplicates collapse, empty strings are skipped and the result is
	 * not in input order. For example, ["a", "", "a", "b"] gives a two-element array holding "a"
	 * and "b". The array argument must be non-null.
	 */
	public static String[] jsonArrayToStringArray(JSONArray array) throws JSONException {

        Set<String> list = new HashSet<>();

        for (int i = 0; i < array.length(); i++) {

            String value = array.getString(i);

            if (value != null && !value.isEmpty()) {

                list.add(value);

            }

        }

        return list.toArray(new String[list.size()]);

    }
	
	 /**
	  * A null list gives an empty array. Otherwise each model's own toJSON output is added in list
	  * order.
	  */
	 public static JSONArray toJSONArray(ArrayList<? extends Model> models) throws JSONException {

        JSONArray array = new JSONArray();

        if (models != null) {

            for (Model model : models) {

                array.put(model.toJSON());

            }

        }

        return array;

    }
	
	/**
	 * Looks up the persistence bean keyed by the given id, and concatenation turns a null id into
	 * the text "null". Any lookup failure is logged at FINE only and null is returned, so callers
	 * get null rather than an exception.
	 */
	public static Persistence getPersistence(String zuid) {
		
        try {

            return (Persistence) BeanUtil.lookup("PersistenceLite", zuid + "");

        } catch (Exception ex) {
            LOGGER.log(Level.FINE, ex.getMessage());
        }

        return null;

    }

    public static Boolean dataSpaceCreated(String sharedBy) throws Exception {

        Collaboration collaboration = (Collaboration) BeanUtil.lookup("CollaborationBean");

        if (collaboration.dataSpaceExists(sharedBy)) {

            return true;

        }

        return false;

    }

    /**
     * Checks and then reserves as two separate calls on separately looked-up collaboration beans,
     * so nothing here holds them together as one step.
     */
    public static void reserveDataSpaceIfNotExist(String sharedBy) throws Exception {

        if (!dataSpaceCreated(sharedBy)) {

            Collaboration collaboration = (Collaboration) BeanUtil.lookup("CollaborationBean");

            collaboration.reserveDataSpace(sharedBy);

        }

    }

    /**
     * True only when the text parses as a JSON object. A JSON array or any parse exception gives
     * false.
     */
    public static Boolean isJSONObject(String jsonStr) {

        try {

            new JSONObject(jsonStr);

        } catch (Exception ex) {

            return false;

        }

        return true;

    }
    
    /**
     * Appends array2's items to the end of array1 and returns array1 itself, so the caller's first
     * array is changed in place.
     */
    public static JSONArray appendJSONArray(JSONArray array1, JSONArray array2) throws JSONException {

        for (int i = 0; i < array2.length(); i++) {

            array1.put(array2.get(i));

        }

        return array1;

    }
    
    public static JSONObject refreshOauthConnectionDetails(Connections connection, Long zuId) throws Exception {

        ConnectionDetail conDetail = connection.getConnectionDetail(zuId + "");

        JSONObject connectionDetails = conDetail.getConnectionDetails();

        String accessToken = connectionDetails.getString("access_token");

        Long connectionId = conDetail.getConnectionId();

        // Overwrites expires_in with the stored expires_in_sec text. A missing expires_in_sec
        // makes getString throw before any refresh is tried.
        connectionDetails.put("expires_in", connectionDetails.getString("expires_in_sec"));

        // getLong reads the copied text as a number, so only a positive expiry leads to a refresh.
        // Zero or less returns the stored details unrefreshed.
        if (connectionDetails.has("expires_in") && connectionDetails.getLong("expires_in") > 0) {

            Service service = connection.getService();

            OAuthMetaParams OAuth = new OAuthMetaParams(service.getServiceLinkName(), service.toJSON());

            JSONObject refreshedDetails = new OAuth20(OAuth).refreshAccessToken(connectionDetails);

            if (refreshedDetails.has("error_description") || refreshedDetails.has("error")) {

                // When both keys are present, error_description is used as the message in
                // preference to error.
                throw ExecutionException.getInstance(122, "connectionError", refreshedDetails.has("error_description") ? refreshedDetails.getString("error_description") : refreshedDetails.getString("error"), -1);

            }

            String accessTokenNew = refreshedDetails.getString("access_token");

            // The store is updated and re-read only when the provider returned a different token.
            // Otherwise the in-memory details are returned, including the copied expires_in.
            if (!accessToken.equals(accessTokenNew)) {

                ConnectionDetail.updateConnectionDetails(connectionId, refreshedDetails, PUBLIC_DB, true, connection);

                connectionDetails = connection.getConnectionDetail(zuId + "").getConnectionDetails();

            }

        }

        return connectionDetails;

    }
    
    public static Boolean validateDomain(JSONArray domains, String url) {

        try {

            int length = domains.length();

            for (int i = 0; i < length; i++) {

                String domain = domains.getString(i);

                String domainRegex = "^(http(s)?:\\/\\/)(www\\.)?((?!-)[a-zA-Z0-9\\_\\-]*(?<!-)(\\.))?(" + Pattern.quote(domain) + "\\/)(.*)";

                Pattern domainPattern = Pattern.compile(domainRegex);

                Matcher matcher = domainPattern.matcher(url);

                if (matcher.matches()) {

                    return true;

                }

            }

        } catch (Exception ex) {

            // Any exception while reading the domains or building a pattern ends the whole check
            // with false, even if a later domain would have matched.
            LOGGER.log(Level.SEVERE, "[Invokeurl] [Constants] [validateDomain] Error While ");
            
            return false;

        }

        return false;

    }
}
