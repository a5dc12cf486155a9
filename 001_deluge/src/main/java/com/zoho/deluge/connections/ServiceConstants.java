/*
 * Holds shared string constants for connections: JSON keys, authentication type names, OAuth
 * parameter names, header values and status messages. Service reads display-param keys such as
 * consumer_key, scoped and mandatory_param from here, and writes its toJSON output under keys such
 * as linkName, versionId and displayparams.
 */
package com.zoho.deluge.connections;

public class ServiceConstants {

    public static final String SERVICES = "services";
    public static final String AUTH_TYPES = "authTypes";
    /**
     * Has the same text as MANDATORY_PARAM_LINK_NAME, so one key serves both the service JSON
     * written by Service.toJSON and the mandatory-param entry read by getSubDomainParam.
     */
    public static final String SERVICE_LINK_NAME = "linkName";
    public static final String SERVICE_NAME = "serviceName";
    public static final String SHAREDBY = "sharedBy";
    public static final String ZUID = "zuId";
    public static final String DEFAULT_VERSION = "v1";
    public static final String HTTPS = "https://";
    public static final String AUTHORIZATION = "Authorization";
    public static final String ZOHO_AUTH_TOKEN = "authtoken";
    public static final String ZOHO_SERVICE = "zoho";

    /**
     * Service.isOAuth1, isOAuth2 and isBasic compare the authentication type with these names
     * using equals, so the match is exact and case-sensitive.
     */
    public static final String OAUTH1 = "oauth1";
    public static final String OAUTH2 = "oauth2";
    public static final String BASIC = "basic";
    public static final String APIKEY = "apikey";
    public static final String APIKEY_QUERY_STRING = "Query String";
    public static final String APIKEY_HEADER = "Header";
    public static final String FORM_DATA = "Form Data";
    public static final String INTERNAL_EXCEPTION = "internalExcep";

    public static final String ACCESS_TYPE_OFFLINE = "offline";
    public static final String ACCESS_TYPE_ONLINE = "online";
    public static final String ACCESS_TYPE = "Access Type";

    public static final String GRANT_TYPE_AUTH_CODE = "authorization_code";
    /**
     * Service.isOAuth2ClientCredentials compares the display params' grant_type value with this
     * string.
     */
    public static final String GRANT_TYPE_CLIENT_CREDENTIAL = "client_credentials";
    public static final String GRANT_TYPE = "grant_type";

    /**
     * These four use spaced, capitalised text, unlike the snake_case keys that Service reads from
     * display params further down.
     */
    public static final String CLIENT_ID = "Client Id";
    public static final String CLIENT_SECRET = "Client Secret";
    public static final String AUTH_TOKEN_URL = "Authorize Url";
    public static final String ACCESS_TOKEN_URL = "Access Token Url";

    public static final String REFRESH_TOKEN_URL = "Refresh Token Url";

    public static final String CONSUMER_KEY = "Consumer Key";
    public static final String CONSUMER_SECRET = "Consumer Secret";
    public static final String REQUEST_TOKEN_URL = "Request Token Url";
    /**
     * Has the same text as AUTH_TOKEN_URL, and ACCESS_TOKEN_URL1 matches ACCESS_TOKEN_URL, so
     * either name gives the same key.
     */
    public static final String AUTHROIZE_URL = "Authorize Url";
    public static final String ACCESS_TOKEN_URL1 = "Access Token Url";
    /**
     * Ends with a space, as BEARER and BASIC_HEADER_KEY also do.
     */
    public static final String OAUTH1_BEARER = "OAuth ";

    public static final String OAUTH_CLIENT_ID = "client_id";
    public static final String OAUTH_CLIENT_SECRET = "client_secret";
    /**
     * Display-param keys read by Service's getConsumerKey, getConsumerSecret, getRequestTokenUrl,
     * getAuthorizeUrl and getAccessTokenUrl.
     */
    public static final String OAUTH_CONSUMER_KEY = "consumer_key";
    public static final String OAUTH_CONSUMER_SECRET = "consumer_secret";
    public static final String OAUTH_REQUEST_TOKEN_URL = "request_token_url";
    public static final String OAUTH_AUTHROIZE_URL = "authorize_url";
    public static final String OAUTH1_ACCESS_TOKEN_URL = "access_token_url";



    /**
     * Key read by Service.getAuthorizationType; when it is absent, that method uses BEARER trimmed
     * and then adds one space.
     */
    public static final String AUTHORIZATION_TYPE = "authorizationType";
    public static final String ENCODING_TYPE = "encodingType";
    public static final String AUTHORIZATION_KEY = "authorizationKey";
    /**
     * Key read by Service.getHeaderKey, which falls back to AUTHORIZATION.
     */
    public static final String HEADER_KEY = "headerKey";
    public static final String VALUES = "values";
    public static final String BEARER = "Bearer ";

    public static final String SCOPE = "scope";
    /**
     * Key for the scope separator read by Service.getScopeDemiliter, which defaults to the comma
     * below.
     */
    public static final String SCOPE_DEMILITOR = "scope_demiliter";
    public static final String DEFAULT_SCOPE_DEMILITOR = ",";
    public static final String CODE = "code";
    public static final String ISSUED_AT = "issued_at";
    public static final String EXPIRES_IN = "expires_in";
    public static final String EXPIRES_AT = "expires_at";
    public static final String ERROR_DESCRIPTION = "error_description";
    public static final String EXPIRES_IN_SEC = "expires_in_sec";
    public static final String REFRESH_TOKEN_EXPIRES_IN = "refresh_token_expires_in";
    public static final String REFRESH_TOKEN = "refresh_token";

    public static final String OAUTH_VERIFIER = "oauth_verifier";
    public static final String OAUTH1_CONSUMER_KEY = "oauth_consumer_key";

    public static final String OAUTH_ACCESS_TOKEN = "accessToken";
    public static final String OAUTH_ACCESS_TOKEN_SECRET = "accessTokenSecret";
    public static final String OAUTH_TOKEN = "oauth_token";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REDIRECT_URI = "redirect_uri";

    /**
     * EXTRA_PARAMS and SCOPED are display-param keys read by getExtraParams and getIsScoped.
     */
    public static final String EXTRA_PARAMS = "extra_param";
    public static final String SCOPED = "scoped";

    /**
     * Key of the array whose first object Service checks for isSubDomain, linkName and
     * isDomainUrl.
     */
    public static final String MANDATORY_PARAMS = "mandatory_param";




    public static final String ABSOLUTE_LOGO_URL = "absolute_logo_url";
    public static final String LOGO = "logo";
    public static final String SERVICE_ORDER = "serviceOrder";
    public static final String IS_SUB_DOMAIN = "isSubDomain";
    /**
     * Name the inner objects taken from the AUTHENTICATION_META and REQUEST_PARAMS columns, and
     * also the keys under which Service.toJSON writes them back out.
     */
    public static final String DISPLAY_PARAMS = "displayparams";
    public static final String REQUEST_PARAMS = "requestparams";

    public static final String MANDATORY_PARAM_LINK_NAME = "linkName";
    public static final String MANDATORY_PARAM_VALUE = "value";
    public static final String MANDATORY_PARAM_IS_USER_SPECIFIC = "isUserSpecific";

    public static final String CATEGORY = "category";
    public static final String AUTHENTICATION = "authentication";
    public static final String ALGORITHM = "algorithm";
    public static final String TYPE = "type";

    /**
     * Includes its trailing space.
     */
    public static final String BASIC_HEADER_KEY = "Basic ";
    public static final String BASIC_USER_NAME = "userName";
    public static final String BASIC_PASSWORD = "password";
    public static final String AUTH_TYPE = "authType";
    public static final String PARAM_TYPE = "paramType";

    public static final String DESCRIPTION = "description";

    public static final String IS_HIDDEN = "isHidden";
    public static final String IS_THROUGH_QUERY_STRING = "isThroughQueryString";
    /**
     * Read from the first mandatory-param object by Service.isDomainUrl; VERSION_ID is the toJSON
     * key whose value is the version id as a string.
     */
    public static final String IS_DOMAIN_URL = "isDomainUrl";
    public static final String VERSION_ID = "versionId";

    public static final String CURRENT_PRODUCTNUMBER = "CURRENT_PRODUCTNUMBER";
    public static final String CURRENT_PRODUCTNAME = "CURRENT_PRODUCTNAME";

    public static final String CONNECTION_ERROR = "connectionError";
    /**
     * Plain sentences rather than keys.
     */
    public static final String SERVICE_ADDED_MESSAGE = "service added successfully";
    public static final String SERVICE_DELETED_MESSAGE = "service deleted successfully";
    public static final String SERVICE_UPDATED_MESSAGE = "service updated successfully";
    public static final String SERVICE_READ_MESSAGE = "service read successfully";
    public static final String SERVICE_NOT_EXISTS = "service does not exists";

}
