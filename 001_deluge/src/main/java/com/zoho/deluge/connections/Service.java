/*
 * Holds one integration service definition, built from joined database rows, and answers
 * authentication questions from its display-parameter JSON. getService(Long, String) first tries
 * the cache under a key built from the version id. On a miss, or when the cached copy cannot be
 * restored, it runs getService(Criteria, String), which queries the Public persistence and then,
 * if nothing matched and a data space exists for sharedBy, that owner's persistence.
 * getServiceObject turns the resulting DataObject into Service instances, one per
 * Integration_Service row, and fills in version, meta and scope data through joins. The JSON
 * fields are transient, so convertForCache must run before a Service is cached and
 * convertFromCache after it is read back, while most getters look up one key in the display params
 * through getValueFromDisplayParams and fall back to null or a default.
 */
package com.zoho.deluge.connections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.deluge.util.RedisCacheUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * toJSON overrides a method inherited through Model, and Serializable lets whole instances be
 * stored in the cache.
 */
public class Service extends Model implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(Service.class.getName());

    private Long serviceId;
    private String serviceName;
    private String serviceLinkName;
    private String description;
    private String category;
    private String logo;
    private Long versionId;
    private String versionName;
    private String versionDescription;
    private String authenticationType;
    private String parameterType;
    /**
     * Transient, so Java serialization skips it; requestParamStr carries its text through the
     * cache.
     */
    private transient JSONObject requestParam;
    private String requestParamStr;
    /**
     * The displayparams object parsed from AUTHENTICATION_META, which every display-param getter
     * reads; like requestParam it is transient, and authenticationMetaStr carries its text through
     * the cache.
     */
    private transient JSONObject authenticationMeta;
    private String authenticationMetaStr;
    /**
     * getService(Criteria, String) sets this to false for a service found in the Public
     * persistence and to true for one found in the sharedBy persistence.
     */
    private Boolean isUserDefined;
    private Boolean isHidden;
    /**
     * getServiceObject always sets a list here, possibly empty; getScopesJSONArray and toJSON
     * iterate it.
     */
    private ArrayList<Scope> scopes;
    private Long zuId;
    private Integer serviceOrder;

    public Long getServiceId() {
        return serviceId;
    }

    public void setServiceId(Long serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceLinkName() {
        return serviceLinkName;
    }

    public void setServiceLinkName(String serviceLinkName) {
        this.serviceLinkName = serviceLinkName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionDescription() {
        return versionDescription;
    }

    public void setVersionDescription(String versionDescription) {
        this.versionDescription = versionDescription;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public JSONObject getRequestParam() {
        return requestParam;
    }

    public void setRequestParam(JSONObject requestParam) {
        this.requestParam = requestParam;
    }

    public JSONObject getAuthenticationMeta() {
        return authenticationMeta;
    }

    public void setAuthenticationMeta(JSONObject authenticationMeta) {
        this.authenticationMeta = authenticationMeta;
    }

    public Boolean getIsUserDefined() {
        return isUserDefined;
    }

    public void setIsUserDefined(Boolean isUserDefined) {
        this.isUserDefined = isUserDefined;
    }

    public Boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(Boolean isHidden) {
        this.isHidden = isHidden;
    }

    public Integer getServiceOrder() {
        return serviceOrder;
    }

    public void setServiceOrder(Integer serviceOrder) {
        this.serviceOrder = serviceOrder;
    }

    public ArrayList<Scope> getScopes() {
        return scopes;
    }

    /**
     * Puts each Scope's toJSON output in list order; scopes must have been set, or the loop throws
     * NullPointerException.
     */
    public JSONArray getScopesJSONArray() throws JSONException {
        JSONArray array = new JSONArray();
        for (Scope scope: getScopes()) {
            array.put(scope.toJSON());
        }
        return array;
    }

    public void setScopes(ArrayList<Scope> scopes) {
        this.scopes = scopes;
    }

    /**
     * Returns the parsed display params, or null when none were parsed.
     */
    public JSONObject getDisplayParams() {
        try {
            return getAuthenticationMeta();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Connections] [Service] [getDisplayParams] Error while getDisplayParams ",ex);
            return null;
        }
    }

    /**
     * Returns null for a missing key, for missing display params and for any lookup error alike,
     * so callers cannot tell these cases apart; a present key yields its raw stored value.
     */
    public Object getValueFromDisplayParams(String key) {
    	try {
    		org.json.JSONObject displayParams = getDisplayParams();
	    	if(displayParams == null) {
	    		return null;
	    	}
	    	return displayParams.has(key)? displayParams.get(key) : null;
        }catch(Exception ex) {
		LOGGER.log(Level.SEVERE, "[Connections] [Service] [getValueFromDisplayParams] Error while getValueFromDisplayParams ",ex);
 			return null;
	}
}

    /**
     * This getter and the other String getters below cast the stored value directly, so the key
     * must hold a JSON string; an absent key gives null.
     */
    public String getConsumerKey() throws JSONException {
               Object value = getValueFromDisplayParams(ServiceConstants.OAUTH_CONSUMER_KEY);
       return value != null? (String) value : null;
    }

    public String getConsumerSecret() throws JSONException {
        Object value = getValueFromDisplayParams(ServiceConstants.OAUTH_CONSUMER_SECRET);
        return value != null? (String) value : null;
    }

    public String getAuthorizeUrl() throws JSONException {
        Object value = getValueFromDisplayParams(ServiceConstants.OAUTH_AUTHROIZE_URL);
        return value != null? (String) value : null;
    }

    public String getAccessTokenUrl() throws JSONException {
        Object value = getValueFromDisplayParams(ServiceConstants.OAUTH1_ACCESS_TOKEN_URL);
        return value != null? (String) value : null;
    }

    public String getRequestTokenUrl() throws JSONException {
        Object value = getValueFromDisplayParams(ServiceConstants.OAUTH_REQUEST_TOKEN_URL);
        return value != null? (String) value : null;
    }

    /**
     * Boolean.parseBoolean reads the value's text, so "true" in any letter case gives true, any
     * other text gives false, and an absent key also gives false.
     */
    public Boolean getIsScoped() throws JSONException {
        Object value = getValueFromDisplayParams(ServiceConstants.SCOPED);
        return value != null? Boolean.parseBoolean(value.toString()) : false;
    }

    /**
     * An absent key gives DEFAULT_SCOPE_DEMILITOR, a comma.
     */
    public String getScopeDemiliter() throws JSONException {
        Object value = getValueFromDisplayParams(ServiceConstants.SCOPE_DEMILITOR);
        return value != null? (String) value : ServiceConstants.DEFAULT_SCOPE_DEMILITOR;
    }

    public String getAuthorizationType() {
        Object value = getValueFromDisplayParams(ServiceConstants.AUTHORIZATION_TYPE);
        // One space is always appended: a stored "Token" gives "Token ", and an absent key gives
        // "Bearer " (BEARER trimmed, then a single space added back).
        return value != null? ((String) value)+" " : ServiceConstants.BEARER.trim()+" ";
    }

    public String getHeaderKey() {
        Object value = getValueFromDisplayParams(ServiceConstants.HEADER_KEY);
        // An absent key falls back to the header name "Authorization".
        return value != null? (String) value : ServiceConstants.AUTHORIZATION;
    }
    public String getEncodingType() {
        Object value = getValueFromDisplayParams(ServiceConstants.ENCODING_TYPE);
        return value != null? (String) value : null;
    }

    /**
     * The value is parsed from its text form, so both a stored JSONArray and a string holding
     * array text work; text that is not an array is logged and gives null.
     */
    public JSONArray getMandatoryParams() {
        Object value = getValueFromDisplayParams(ServiceConstants.MANDATORY_PARAMS);
	try {
	    return value != null ? new JSONArray(value.toString()) : null;
	} catch(JSONException ex) {
	    LOGGER.log(Level.SEVERE, "[Connections] [Service] [getMandatoryParams] Error while Converting ONJECT to JSONArray ",ex);
 	    return null;
	}
    }

    /**
     * Returns a value only when the first array element is an object with isSubDomain true and the
     * key present: [{"isSubDomain":true,"linkName":"x"}] with key linkName gives "x", while
     * isSubDomain false gives null. getJSONObject(0) throws when that element is not an object,
     * and the exception is logged and turned into null.
     */
    public Object getValuerFromMandatoryParams(String key) {
    	try {
	    JSONArray mandatoryParams = getMandatoryParams();
	    if(mandatoryParams == null) {
	    	return null;
	    }
	    int mandotoryParamLength = mandatoryParams.length();
	    // only the first mandatory param is consulted
	    if(mandotoryParamLength == 0) {
	    	return null;
	    }
	    JSONObject obj = mandatoryParams.getJSONObject(0);
	    if(obj != null && obj.has(ServiceConstants.IS_SUB_DOMAIN) &&  obj.getBoolean(ServiceConstants.IS_SUB_DOMAIN) && obj.has(key)){
	    	return obj.get(key);
	    }
	    return null;
	}catch(Exception ex) {
	    LOGGER.log(Level.SEVERE, "[Connections] [Service] [getValueFromMandatoryParams] Error while getValueFromMandatoryParams ",ex);
 	    return null;
	}
    }

   public String getAlgorithm() {
        Object value = getValueFromDisplayParams(ServiceConstants.ALGORITHM);
        return value != null? (String) value : null;
    }

    /**
     * Like getMandatoryParams, this parses the value's text, here as a JSONObject; text that does
     * not parse is logged and gives null.
     */
    public JSONObject getExtraParams() {
        Object value = getValueFromDisplayParams(ServiceConstants.EXTRA_PARAMS);
	try {
    	    return value != null? new JSONObject(value.toString()) : null;
	} catch(JSONException ex) {
	    LOGGER.log(Level.SEVERE, "[Connections] [Service] [getExtraParams] Error while con erting OBJECT to JSONObject ",ex);
 	    return null;
	}
    }

    /**
     * Non-null only when the first mandatory param is marked isSubDomain and carries a linkName
     * entry.
     */
    public String getSubDomainParam() {
        Object value = getValuerFromMandatoryParams(ServiceConstants.MANDATORY_PARAM_LINK_NAME);
        return value != null? (String) value : null;
    }

    /**
     * False unless the first mandatory param is a subdomain entry whose isDomainUrl text parses as
     * true.
     */
    public Boolean isDomainUrl() {
        Object value = getValuerFromMandatoryParams(ServiceConstants.IS_DOMAIN_URL);
        return value != null ? Boolean.parseBoolean(value.toString()) : false;
    }

    /**
     * This method, isOAuth1 and isBasic require authenticationType to be set, or equals throws
     * NullPointerException; getServiceObject sets the type only when a meta row exists.
     */
    public Boolean isOAuth2() {
        return getAuthenticationType().equals(ServiceConstants.OAUTH2);
    }

    /**
     * True only when the display params carry grant_type equal to client_credentials. With no
     * display params, getDisplayParams() returns null, and the resulting NullPointerException is
     * caught, so the method returns null rather than false.
     */
    public Boolean isOAuth2ClientCredentials() throws JSONException {
        try {
            return getDisplayParams().has(ServiceConstants.GRANT_TYPE)? getDisplayParams().getString(ServiceConstants.GRANT_TYPE).equals(ServiceConstants.GRANT_TYPE_CLIENT_CREDENTIAL): false;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[Connections] [Service] [isOAuth2] Error while isOAuth2",ex);
            return null;
        }
    }

    public Boolean isOAuth1() {
        return getAuthenticationType().equals(ServiceConstants.OAUTH1);
    }

    public Boolean isBasic() {
        return getAuthenticationType().equals(ServiceConstants.BASIC);
    }




    /**
     * Builds one Service per Integration_Service row and copies the userDefined flag onto each;
     * when the table is absent the list is empty.
     */
    public static ArrayList<Service> getServiceObject(DataObject serviceDobj, Boolean userDefined) throws DataAccessException, JSONException {
        ArrayList<Service> services = new ArrayList<>();
        if (serviceDobj.containsTable("Integration_Service")) {
            Iterator<?> its = serviceDobj.getRows("Integration_Service");
            while (its.hasNext()) {
                Row integRow = ((Row) its.next());

                Join serviceVersionJoin1 = new Join("Integration_Service", "Service_Version", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, 1);
                Row versionRow = null;
                // If several version rows join to the service, the loop keeps the last one the
                // iterator yields.
                Iterator<?> its1 = serviceDobj.getRows("Service_Version", integRow, serviceVersionJoin1);
                while (its1.hasNext()) {
                    versionRow = (Row) its1.next();
                }

                Join serviceMetaJoin1 = new Join("Service_Version", "Service_Meta_Details", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, 1);
                Row serviceMetaRow = serviceDobj.getRow("Service_Meta_Details", versionRow, serviceMetaJoin1);

                Service service = new Service();
                if(integRow != null) {
                    service.setServiceId((Long) integRow.get("SERVICE_ID"));
                    service.setServiceName((String) integRow.get("SERVICE_NAME"));
                    service.setServiceLinkName((String) integRow.get("LINK_NAME"));
                    service.setLogo((String) integRow.get("LOGO"));
                    service.setServiceOrder((Integer) integRow.get("SERVICE_ORDER"));
                    service.setDescription((String) integRow.get("DESCRIPTION"));
                    service.setIsHidden((Boolean) integRow.get("IS_HIDDEN"));
                    service.setCategory((String) integRow.get("CATEGORY"));
                    service.setZuId((Long) integRow.get("ZUID"));
                }
                if(versionRow != null) {
                    service.setVersionId((Long) versionRow.get("VERSION_ID"));
                    service.setVersionName((String) versionRow.get("VERSION_NAME"));
                    service.setVersionDescription((String) versionRow.get("DESCRIPTION"));
                }

                if(serviceMetaRow != null) {
                    // The stored integer codes are mapped to names through the Constants enums.
                    service.setAuthenticationType(Constants.AuthTypes.fromString((Integer) serviceMetaRow.get("AUTHENTICATION_TYPE")).getAuthName());
                    service.setParameterType(Constants.ParamTypes.fromString((Integer) serviceMetaRow.get("PARAMS_TYPE")).getParamName());
                    // The column holds a JSON object whose requestparams entry is itself JSON;
                    // requestParam is set only when Constants.isJSONObject accepts both levels,
                    // and otherwise stays null.
                    if(Constants.isJSONObject((String) serviceMetaRow.get("REQUEST_PARAMS")) && Constants.isJSONObject(new JSONObject((String) serviceMetaRow.get("REQUEST_PARAMS")).getString(ServiceConstants.REQUEST_PARAMS))) {
                        service.setRequestParam(new JSONObject((String) serviceMetaRow.get("REQUEST_PARAMS")).getJSONObject(ServiceConstants.REQUEST_PARAMS));
                    }
                    // Same two-level check for AUTHENTICATION_META and its displayparams entry,
                    // which becomes the authentication meta.
                    if(Constants.isJSONObject((String) serviceMetaRow.get("AUTHENTICATION_META")) && Constants.isJSONObject(new JSONObject((String) serviceMetaRow.get("AUTHENTICATION_META")).getString(ServiceConstants.DISPLAY_PARAMS))) {
                        JSONObject displayParams = new JSONObject((String) serviceMetaRow.get("AUTHENTICATION_META")).getJSONObject(ServiceConstants.DISPLAY_PARAMS);
                        service.setAuthenticationMeta(displayParams);
                    }
                }
                service.setIsUserDefined(userDefined);

                Join serviceScopeJoin1 = new Join( "Service_Version" , "Service_Scope", new String[] {"VERSION_ID"}, new String[] {"VERSION_ID"}, 1);
                // The scopes are those joined to the chosen version row, kept in iterator order.
                Iterator<?> scopeRows =  serviceDobj.getRows("Service_Scope", versionRow , serviceScopeJoin1);
                ArrayList <Scope> scopes = new ArrayList<>();
                while (scopeRows.hasNext()) {
                    Row row = (Row) scopeRows.next();
                    Scope scope = Scope.getScope(row);
                    scopes.add(scope);
                }
                service.setScopes(scopes);
                services.add(service);
            }
        }
        return services;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject serviceDetailsObj = new JSONObject();
        serviceDetailsObj.put(ServiceConstants.SERVICE_LINK_NAME, getServiceLinkName());
        serviceDetailsObj.put(ServiceConstants.SERVICE_NAME, getServiceName());
        serviceDetailsObj.put(ServiceConstants.VERSION_ID, getVersionId()+"");
        serviceDetailsObj.put(ServiceConstants.LOGO, getLogo());
        serviceDetailsObj.put(ServiceConstants.SERVICE_ORDER, getServiceOrder());
        serviceDetailsObj.put(ServiceConstants.CATEGORY, getCategory());
        serviceDetailsObj.put("isUserDefinedService", getIsUserDefined());
        JSONArray scopes = Constants.toJSONArray(getScopes());
        // For this one link name, the scope whose value equals the literal below is left out of
        // the output and the others keep their order.
        if (getServiceLinkName().equals("zlabs_integration")) {
            JSONArray tempScopes = new JSONArray();
            for (int i = 0; i < scopes.length(); i++)
            {
                JSONObject scopeJson = scopes.getJSONObject(i);
                if (!scopeJson.getString("value").equals("ZohoCRM.crmapi.ALL")) {
                    tempScopes.put(scopeJson);
                }
            }
            scopes = tempScopes;
        }
        serviceDetailsObj.put("scopes", scopes);
        serviceDetailsObj.put(ServiceConstants.DISPLAY_PARAMS, getAuthenticationMeta());
        serviceDetailsObj.put(ServiceConstants.REQUEST_PARAMS, getRequestParam());
        serviceDetailsObj.put(ServiceConstants.AUTHENTICATION, getAuthenticationType());
        serviceDetailsObj.put(ServiceConstants.PARAM_TYPE, getParameterType());
        serviceDetailsObj.put(ServiceConstants.DESCRIPTION, getDescription());
        serviceDetailsObj.put(ServiceConstants.IS_HIDDEN, getIsHidden());
        return serviceDetailsObj;
    }

    /**
     * A cached copy is returned only if its JSON strings parse back; otherwise the database is
     * queried and a fresh result overwrites the cache entry.
     */
    public static Service getService(Long versionId, String sharedBy) throws Exception {

        Object serviceFromCache = RedisCacheUtils.getDataFromCache("INTEGRATION_SERVICE_"+versionId);
        Service service = null;

        if(serviceFromCache != null) {
            service = (Service) serviceFromCache;
            if(service.convertFromCache()) {
                return service;
            } 
        }

        Criteria c = new Criteria(new Column("Service_Version", "VERSION_ID"), versionId, 0);
        service = getService(c, sharedBy);

        if(service != null) {
            service.convertForCache();
            // The expiry argument is 60*60*24*7 = 604800. A null result is not cached, so a
            // missing version is queried again on each call.
            RedisCacheUtils.setDataToCache("INTEGRATION_SERVICE_"+versionId, service, 60 * 60 * 24 * 7);
        }

        return service;
    }

    /**
     * The Public persistence wins: a match there is returned with isUserDefined false even if the
     * sharedBy space holds the same version. Only when Public has no match and
     * Constants.dataSpaceCreated(sharedBy) is true is the same query rerun against the sharedBy
     * persistence, and that match gets isUserDefined true. Returns null when neither matches; when
     * several services match, the first one from getServiceObject is returned.
     */
    public static Service getService(Criteria c, String sharedBy) throws Exception {
        Service ser = null;
        SelectQuery service = new SelectQueryImpl(new Table("Integration_Service"));
        // Selects every column so that each joined table's rows reach the DataObject read by
        // getServiceObject.
        service.addSelectColumn(new Column(null, "*"));

        Join serviceVersionJoin = new Join("Integration_Service", "Service_Version", new String [] {"SERVICE_ID"}, new String [] {"SERVICE_ID"}, 1);
        Join serviceMetaJoin = new Join("Service_Version", "Service_Meta_Details", new String [] {"VERSION_ID"}, new String [] {"VERSION_ID"}, 1);
        Join serviceScopeJoin = new Join( "Service_Version" , "Service_Scope", new String [] {"VERSION_ID"}, new String [] {"VERSION_ID"}, 1);

        service.addJoin(serviceVersionJoin);
        service.addJoin(serviceMetaJoin);
        service.addJoin(serviceScopeJoin);
        service.setCriteria(c);

        DataObject serviceDobj1 = Constants.getPersistence("Public").get(service);
        ArrayList<Service> services = Service.getServiceObject(serviceDobj1, true);

        if(!services.isEmpty()) {
            ser = services.get(0);
            ser.setIsUserDefined(false);
        }
        else if(Constants.dataSpaceCreated(sharedBy)) {
            serviceDobj1 = Constants.getPersistence(sharedBy).get(service);
            services = Service.getServiceObject(serviceDobj1, true);
            if(!services.isEmpty()) {
                ser = services.get(0);
                ser.setIsUserDefined(true);
            }
        }
        return ser;
    }

    public Long getZuId() {
        return zuId;
    }

    public void setZuId(Long zuId) {
        this.zuId = zuId;
    }

    // The JSON fields are transient, so their string forms are what the cache keeps
    private void convertForCache() {
        requestParamStr = requestParam != null ? requestParam.toString() : null;
        authenticationMetaStr = authenticationMeta != null ? authenticationMeta.toString() : null;
    }

    /**
     * Rebuilds both JSON fields from their strings; returning false on a parse error makes
     * getService(Long, String) ignore the cached copy and reload.
     */
    private boolean convertFromCache() {
        try {
            requestParam = requestParamStr != null ? new JSONObject(requestParamStr) : null;
            authenticationMeta = authenticationMetaStr != null ? new JSONObject(authenticationMetaStr) : null;
            return true;
        } catch (JSONException ex) {
            LOGGER.log(Level.WARNING, "Exception occurred while converting from cache ", ex);
            return false;
        }
    }
}
