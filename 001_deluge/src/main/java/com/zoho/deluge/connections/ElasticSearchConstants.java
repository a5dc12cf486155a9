/*
 * String constants only: two dotted setting keys, a database name, a loopback address, and the
 * field names used for connection, function and request details.
 */
package com.zoho.deluge.connections;

public class ElasticSearchConstants {

    public static final String CLUSTER_NAME = "cluster.name";
   
    public static final String CLIENT_TRANSPORT_SNIFF = "client.transport.sniff";
    
    /**
     * Same text as Constants.PUBLIC_DB.
     */
    public static final String DB_NAME = "Public";
    /**
     * STATUS, STATUS_MESSAGE, SHARED_BY and ZUID hold the same text as the like-named fields in
     * Constants. The two sets of keys are interchangeable only while both are kept equal.
     */
    public static final String STATUS = "status";
    public static final String STATUS_MESSAGE = "statusMessage";
    /**
     * Fixed loopback address literal.
     */
    public static final String IP_ADDRESS = "127.0.0.1";

    public static final String CONNECTIONS_TYPE="connections";
    public static final String ACTION_TYPE = "actionType";

    //Fields List for the connections details.
    public static final String TIME_STAMP = "timeStamp";
    public static final String SHARED_BY = "sharedBy";
    public static final String ZUID = "zuId";
    public static final String ID = "id";
    public static final String ZOHO_SERVICE_NUMBER = "zohoServiceNumber";
    public static final String CONNECTION_NAME = "connectionName";
    public static final String CONNECTION_LINK_NAME = "connectionLinkName";
    public static final String USER_ACCESS = "userAccess";
    public static final String SERVICE_LINK_NAME = "serviceLinkName";
    public static final String VERSION_ID = "versionId";
    public static final String IS_USER_DEFINED = "isUserDefined";
    public static final String SCOPES = "scopes";
    public static final String SCOPE_IDS = "scopeIds";
    public static final String SERVICE_NAME = "serviceName";
    public static final String AUTH_TYPE = "authType";
    public static final String PARAM_TYPE = "paramType";
    public static final String DISPLAY_PARAMS = "displayParams";
    public static final String DESCRIPTION = "description";
    public static final String LOGO = "logo";
    public static final String CATEGORY = "category";
    public static final String IS_HIDDEN = "isHidden";
    public static final String IS_INTERNAL = "isInternal";
    
    public static final String ERROR_MESSAGE = "errorMessage";
    
    //function field constants
    public static final String FUNCTION_ID = "functionId";
    public static final String FUNCTION_NAME = "functionName";
    public static final String PLUGIN_ID = "pluginId";
    public static final String PLUGIN_NAME = "pluginName";
    
    /**
     * URL, HTTP_TYPE, RESPONSE_CODE and WEBSITE are request-related field names, kept apart from
     * the connection and function field lists above.
     */
    public static final String URL ="url";
    public static final String HTTP_TYPE="httpType";
    public static final String RESPONSE_CODE ="responseCode";
    public static final String WEBSITE = "website";
}
