/*
 * Loads connection records from the Connected_Service table and turns them into objects for a
 * user, looking in the "Public" data space first and then in the data space named by sharedBy. The
 * static getConnection and getConnections lookups build a Criteria and query through
 * getDataObject. getConnectionObject maps each row, resolves its Service, decides whether it is
 * user-defined and which data space it lives in, then asks userConnected whether usable tokens
 * exist in Connection_Details. Instance methods read scopes through Scope using dbName, and cache
 * per-user ConnectionDetail lookups; toJSON flattens everything for display.
 */
package com.zoho.deluge.connections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.connections.flow.FlowConnectionsExecution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one Connected_Service row plus flags derived while loading it (isAdmin,
 * connected, isUserDefined, dbName). The scope getters need connectionLinkName set, and the
 * service checks need service set, before they are called.
 */
public class Connections extends Model implements IConnections{
	
   private static final Logger LOGGER = Logger.getLogger(Connections.class.getName());
   
	private Long connectedServiceId;
	private String connectionName;
	private String connectionLinkName;
	private Long versionId;
	private Long groupScopeId;
	private Long adminZuId;
	private Integer serviceNumber;
	private Integer status;
	private JSONObject connectedServiceDetails;
	private Service service;
	private Boolean isAdmin;
	private Boolean connected;
	private Boolean isUserDefined;
	/**
	 * Data space used for scope and token queries; getConnectionObject sets it to the row's space
	 * for user-defined connections and to "Public" otherwise.
	 */
	public String dbName;
	public String authorizeUrl;
	public String revokeUrl;
	public Boolean userAccess;
	public Long sharedBy;
	/**
	 * Per-instance cache keyed by zuId and excluded from serialization; a null result is stored
	 * too, so a user with no detail row is looked up only once.
	 */
	private transient HashMap<String, ConnectionDetail> connectionDetailMap = new HashMap<>();

	@Override
	public Long getConnectedServiceId() {		
		return connectedServiceId;
	}
	public void setConnectedServiceId(Long connectedServiceId) {
		this.connectedServiceId = connectedServiceId;
	}
	public String getConnectionName() {
		return connectionName;
	}
	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}
	@Override
	public String getConnectionLinkName() {
		return connectionLinkName;
	}
	public void setConnectionLinkName(String connectionLinkName) {
		this.connectionLinkName = connectionLinkName;
	}
	public Long getVersionId() {
		return versionId;
	}
	public void setVersionId(Long versionId) {
		this.versionId = versionId;
	}
	public Long getGroupScopeId() {
		return groupScopeId;
	}
	public void setGroupScopeId(Long groupScopeId) {
		this.groupScopeId = groupScopeId;
	}
	public Long getAdminZuId() {
		return adminZuId;
	}
	public void setAdminZuId(Long adminZuId) {
		this.adminZuId = adminZuId;
	}
	public Integer getServiceNumber() {
		return serviceNumber;
	}
	public void setServiceNumber(Integer serviceNumber) {
		this.serviceNumber = serviceNumber;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public JSONObject getConnectedServiceDetails() {
		return connectedServiceDetails;
	}
	public void setConnectedServiceDetails(JSONObject connectedServiceDetails) {
		this.connectedServiceDetails = connectedServiceDetails;
	}
	public String getAuthorizeUrl() {
		return authorizeUrl;
	}
	public void setAuthorizeUrl(String authorizeUrl) {
		this.authorizeUrl = authorizeUrl;
	}
	public String getRevokeUrl() {
		return revokeUrl;
	}
	public void setRevokeUrl(String revokeUrl) {
		this.revokeUrl = revokeUrl;
	}
	public Boolean getUserAccess() {
		return userAccess;
	}
	public void setUserAccess(Boolean userAccess) {
		this.userAccess = userAccess;
	}
	public Long getSharedBy() {
		return sharedBy;
	}
	public void setSharedBy(Long sharedBy) {
		this.sharedBy = sharedBy;
	}
	/**
	 * Returns null when no details were parsed or the "mandatory_param" key is absent;
	 * JSONException surfaces if that key holds a non-object value.
	 */
	public JSONObject getMandatoryParams() throws JSONException  {
		if((connectedServiceDetails != null) && connectedServiceDetails.has("mandatory_param")) {
			return  connectedServiceDetails.getJSONObject("mandatory_param");
		}
		return null;
	}
	/**
	 * Goes through the cached getConnectionDetail, so repeated calls for the same user query only
	 * once.
	 */
	public String getSubDomainValue(String zuId) throws Exception {
		ConnectionDetail connectionDetail = getConnectionDetail(zuId);
		return connectionDetail != null ? connectionDetail.getSubDomain() : null;
	}
	
	public Service getService() {
		return service;
	}
	public void setService(Service service) {
		this.service = service;
	}
	
	public Boolean getIsAdmin() {
		return isAdmin;
	}
	
	public void setIsAdmin(Boolean isAdmin) {
		this.isAdmin = isAdmin;
	}
	public Boolean getConnected() {
		return connected;
	}
	public void setConnected(Boolean connected) {
		this.connected = connected;
	}
	@Override
	public Boolean getIsUserDefined() {
		return isUserDefined;
	}
	public void setIsUserDefined(Boolean isUserDefined) {
		this.isUserDefined = isUserDefined;
	}

	public void setDbName(String name){
		dbName = name;
	}

	public String getDbName(){
		return dbName;
	}

	/**
	 * Needs service to be set; objects built by getConnectedService(Criteria, String) have none,
	 * and this call would throw on them.
	 */
	public Boolean isZohoService(){
		 return getService().getServiceLinkName().equals("zoho");
	}
	
	public Boolean isZohoInternalService(){
		return getService().getServiceLinkName().equals("zoho_internal_oauth");
	}

	public Boolean isZohoOAuthService(){
		return getService().getServiceLinkName().equals("zlabs_integration");
	}

	/**
	 * A hyphen in the link name forces the scope lookup into "Public" whatever dbName says;
	 * without a group scope id the result is null rather than an empty array.
	 */
	public JSONArray getScopes() throws DataAccessException{
		String scopeDbName = dbName;
		if (connectionLinkName.contains("-")){
			scopeDbName = "Public";			
		}
		return getGroupScopeId() != null ? Scope.getScopeArray(getGroupScopeId(),scopeDbName) : null;
	}

	public JSONArray getScopeIds() throws DataAccessException{
		String scopeDbName = dbName;
		if (connectionLinkName.contains("-")){
			scopeDbName = "Public";			
		}
		return getGroupScopeId() != null ? Scope.getScopeIdArray(getGroupScopeId(),scopeDbName) : null;
	}

	/**
	 * Joins scope names with the service's delimiter, e.g. ["a","b","c"] with delimiter " " gives
	 * "a b c"; an empty or null array gives "". Unlike getScopes, this calls Scope.getScopeArray
	 * even when groupScopeId is null.
	 */
	public String getScopeString() throws DataAccessException, JSONException{
		String scopeDbName = dbName;
		if (connectionLinkName.contains("-")){
			scopeDbName = "Public";			
		}
		JSONArray array = Scope.getScopeArray(getGroupScopeId(),scopeDbName);
		String scope = "";
		if (array != null && array.length() > 0){
			scope = array.getString(0);
			for (int i = 1; i < array.length(); i++){
				scope = scope + getService().getScopeDemiliter() + array.getString(i);				
			}
		}
		return scope;
	}

	/**
	 * Combines service-number and shared-by conditions with AND; every Connected_Service lookup in
	 * this class adds it to tie results to one service and owner.
	 */
	public static Criteria getServiceNumberSharedByCriteria(Integer zohoServiceNumber, String sharedBy) {
		Criteria serviceNumberCriteria = new Criteria(new Column("Connected_Service", "SERVICE_NUMBER"), zohoServiceNumber, 0);
		Criteria sharedByCriteria = new Criteria(new Column("Connected_Service", "SHARED_BY"), sharedBy, 0);
		return serviceNumberCriteria.and(sharedByCriteria);
	}
	
	/**
	 * containsKey is checked rather than the value, so a cached null also counts as a hit and
	 * avoids another query.
	 */
	public ConnectionDetail getConnectionDetail(String zuId) throws Exception {
		if(connectionDetailMap.containsKey(zuId)){
			return connectionDetailMap.get(zuId);
		}
		ConnectionDetail connectionDetail = ConnectionDetail.getConnectionDetail(this, zuId);
		connectionDetailMap.put(zuId, connectionDetail);
		return connectionDetail;
	}

	public JSONObject getConnectionDetailJSON(String zuId) throws Exception{
		ConnectionDetail connectionDetail = getConnectionDetail(zuId);
		return connectionDetail != null ? connectionDetail.getConnectionDetails() : null;
	}

	/**
	 * Link-name lookup; shares the Public-then-owner search in getConnection(Criteria, ...).
	 */
	public static Connections getConnection(String linkName, String sharedBy, Integer zohoServiceNumber, String zuId) throws Exception {
		Criteria c1 = new Criteria(new Column("Connected_Service", "LINK_NAME"), linkName, 0);
		c1 = c1.and(getServiceNumberSharedByCriteria(zohoServiceNumber, sharedBy));
		return getConnection(c1, sharedBy, zuId);
	}

	/**
	 * Same lookup as the link-name variant, keyed by connected service id instead.
	 */
	public static Connections getConnection(Long connectedServiceId, String sharedBy, Integer zohoServiceNumber, String zuId) throws Exception {
		Criteria c1 = new Criteria(new Column("Connected_Service", "CONNECTED_SERVICE_ID"), connectedServiceId, 0);
		c1 = c1.and(getServiceNumberSharedByCriteria(zohoServiceNumber, sharedBy));
		return getConnection(c1, sharedBy, zuId);
	}
	
	/**
	 * Searches "Public" first; only when nothing matches there and
	 * Constants.dataSpaceCreated(sharedBy) holds does it search the sharedBy space. The first row
	 * wins, and null means no match in either space.
	 */
	public static Connections getConnection(Criteria c, String sharedBy, String zuId) throws Exception {
		ArrayList<Connections> conArray = null;
		Connections connection = null;
		conArray = getConnections(c, "Public", zuId);
		if (conArray != null && conArray.size() > 0) {
			connection = conArray.get(0); 
		} else if (Constants.dataSpaceCreated(sharedBy)) {
			conArray = getConnections(c, sharedBy, zuId);
			if (conArray != null && conArray.size() > 0){
				connection = conArray.get(0);
			}
		} 
	    return connection;
	}

	/**
	 * Any failure, including row mapping, is logged and swallowed, so callers get an empty or
	 * partial list that looks the same as "no match".
	 */
	public static ArrayList<Connections> getConnections(Criteria c1, String dbName, String zuId) throws DataAccessException, JSONException{
		ArrayList<Connections> connections = new ArrayList<>();
		try {
			DataObject connectionObj = getDataObject(dbName, "Connected_Service", null, c1, null);
			if (connectionObj.containsTable("Connected_Service")){
				Iterator<?> its = connectionObj.getRows("Connected_Service");
				while (its.hasNext()) {
					Row row = (Row) its.next();
					Connections connection = getConnectionObject(row, dbName, zuId);
					connections.add(connection);
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "[Connections] [getConnections] Error while getConnections", ex);
		}
		return connections;
	}

	/**
	 * Maps rows of an already-fetched DataObject the same way as the Criteria variant, but mapping
	 * exceptions propagate to the caller instead of being logged.
	 */
	public static ArrayList<Connections> getConnections(DataObject connectionObj, String dbName, String zuId, Boolean isAdmin) throws Exception{
		ArrayList<Connections> connections = new ArrayList<>();
		if (connectionObj.containsTable("Connected_Service")){
			Iterator<?> its = connectionObj.getRows("Connected_Service");
			while (its.hasNext()) {
				Row row = (Row) its.next();
				Connections connection = getConnectionObject(row, dbName, zuId);
				connections.add(connection);
			}
		}
		return connections;
	}

	/**
	 * Builds a fully resolved connection: copies row columns, then derives admin status, Service,
	 * user-defined flag, data space and connected state, in that order, since each later step
	 * reads earlier results.
	 */
	public static Connections getConnectionObject(Row row, String dbName, String zuId) throws Exception {
		Connections connection = new Connections();
		connection.setConnectedServiceId((Long) row.get("CONNECTED_SERVICE_ID"));
		connection.setVersionId((Long) row.get("VERSION_ID"));
		connection.setGroupScopeId((Long) row.get("GROUP_SCOPE_ID"));
		connection.setConnectionName((String) row.get("CONNECTION_NAME"));
		connection.setConnectionLinkName((String) row.get("LINK_NAME"));
		connection.setServiceNumber((Integer) row.get("SERVICE_NUMBER"));
		connection.setStatus((Integer) row.get("STATUS"));
		connection.setSharedBy((Long) row.get("SHARED_BY"));
		connection.setUserAccess((Boolean) row.get("USER_ACCESS"));
		// CONNECTED_SERVICE_DETAILS is parsed only when Constants.isJSONObject accepts it;
		// otherwise the field stays null and getMandatoryParams returns null.
		if(Constants.isJSONObject((String) row.get("CONNECTED_SERVICE_DETAILS"))){
			connection.setConnectedServiceDetails(new JSONObject((String) row.get("CONNECTED_SERVICE_DETAILS")));
		}
		connection.setAdminZuId((Long) row.get("ADMIN_ZUID"));
		// A null zuId counts as admin; otherwise zuId must parse as a long and ADMIN_ZUID must be
		// present, or this line throws.
		connection.setIsAdmin(zuId == null || connection.getAdminZuId().equals(Long.valueOf(zuId)));
		// The Service is resolved from VERSION_ID in the same space the row came from.
		connection.setService(Service.getService((Long) row.get("VERSION_ID"), dbName));
		// True if the service is user-defined, the service link name has a hyphen, or the
		// connection link name has a double hyphen; e.g. link name "crm--sync" is user-defined
		// even for a built-in service.
		connection.setIsUserDefined(connection.getService().getIsUserDefined() || connection.getService().getServiceLinkName().contains("-") || connection.getConnectionLinkName().contains("--"));
		// dbName must be set here, before userConnected, because that check queries
		// connection.getDbName().
		if(connection.getIsUserDefined()) {
			connection.setDbName(dbName);
		}
		else {
			connection.setDbName("Public");
		}
		// With user access, the caller's own tokens decide "connected"; without it the admin's
		// tokens do, so a shared connection shows as connected once the admin has authorized it. A
		// null USER_ACCESS would throw on unboxing.
		if(connection.getUserAccess()){
			connection.setConnected(userConnected(connection, zuId));
		}
		else {
			connection.setConnected(userConnected(connection, connection.getAdminZuId()+""));
		}
	return connection;
	}
	
	/**
	 * Looks for an active detail row (STATUS 1) for this connection and user, joined through
	 * Connection_Details_Mapping; only the first row is checked. No row means false.
	 */
	public static Boolean userConnected(Connections connection, String zuId) throws DataAccessException, JSONException{
		Criteria c1 = new Criteria(new Column("Connection_Details_Mapping", "CONNECTED_SERVICE_ID"), connection.getConnectedServiceId(), 0 );
    	Criteria c2 = new Criteria(new Column("Connection_Details", "ZUID"), zuId, 0);
		Criteria c3 = new Criteria(new Column("Connection_Details", "STATUS"), 1, 0);
		Join connectedServiceJoin1 = new Join("Connection_Details_Mapping","Connection_Details", new String[]{"CONNECTION_ID"}, new String[]{"CONNECTION_ID"}, 1);
		ArrayList<Join> joins = new ArrayList<>();
		joins.add(connectedServiceJoin1);
		DataObject connectionObj = getDataObject(connection.getDbName(),"Connection_Details_Mapping" , null, c1.and(c2).and(c3), joins);
		if (connectionObj.containsTable("Connection_Details")){
			Row row = connectionObj.getFirstRow("Connection_Details");
			String connectionString= (String) row.get("CONNECTION_DETAILS");
			JSONObject connectionJson=new JSONObject(connectionString);
			
			// "expires_in_sec" overrides "expires_in" when both exist.
			if(connectionJson.has("expires_in_sec")) {
				connectionJson.put("expires_in", connectionJson.get("expires_in_sec"));
			}
			if(connectionJson.has("issued_at") && connectionJson.has("expires_in") && !connectionJson.isNull("expires_in")) {
				// Stored values are seconds since issue and are turned into milliseconds. A
				// positive expiryTime means the token is past its lifetime: issued_at 1,000,000,
				// expires_in 3600 (3,600,000 ms), now 5,000,000 gives 5,000,000 − 1,000,000 −
				// 3,600,000 = 400,000 > 0, so expired.
				Long expiresIn = Long.parseLong(connectionJson.getString("expires_in")) *1000L;
				Long issued_at = Long.parseLong(connectionJson.getString("issued_at"));
				Long expiryTime = System.currentTimeMillis() - issued_at - expiresIn;
				boolean refreshCheck = false;
				// A refresh-token lifetime of 0 is treated as non-expiring, since refreshCheck
				// then stays false.
				if(connectionJson.has("refresh_token_expires_in")) {
					Long refreshTokenExpiresIn = Long.parseLong(connectionJson.getString("refresh_token_expires_in"))*1000L;
					Long refreshTokenExpiryTime = System.currentTimeMillis() - issued_at - refreshTokenExpiresIn;
					refreshCheck = (refreshTokenExpiresIn !=0 && refreshTokenExpiryTime > 0);
				}
				// Not connected if the refresh token has expired, or if the access token has
				// expired with a non-zero lifetime, the service is not client-credentials, and no
				// refresh_token exists to renew it.
				if (refreshCheck || ((expiresIn != 0L && expiryTime > 0L) && !connection.getService().isOAuth2ClientCredentials() && !connectionJson.has("refresh_token"))) { 
					return false;
				}
			}
			// True whenever a row exists and no expiry rule fires, including details with no
			// issued_at or expires_in.
			return true;
		}
		return false;
	}

	/**
	 * When zuId is given, only connections administered by that user match. dbName is set to the
	 * space where the row was found, "Public" or sharedBy.
	 */
	public static Connections getConnectedService(String connectionLinkName, String sharedBy, Integer zohoServiceNumber, Long zuId) throws Exception {
		Connections connection = null;
		Criteria c1 = new Criteria(new Column("Connected_Service", "LINK_NAME"), connectionLinkName, 0);
		if (zuId != null) {
			c1 = c1.and(new Criteria(new Column("Connected_Service", "ADMIN_ZUID"), zuId, 0));
		}
		c1 = c1.and(getServiceNumberSharedByCriteria(zohoServiceNumber, sharedBy));
		ArrayList<Connections> connections = getConnectedService(c1, "Public");
		if (!connections.isEmpty()) {
			connection = connections.get(0);
			connection.setDbName("Public"); 
		} else if(Constants.dataSpaceCreated(sharedBy)) {
		    connections = getConnectedService(c1, sharedBy);
			if (!connections.isEmpty()) {
				connection = connections.get(0);
				connection.setDbName(sharedBy);
			}
		}
		return connection;
	}

	/**
	 * Lightweight mapping: no Service lookup and no connected check, so service and connected stay
	 * null. isUserDefined comes only from the space name, and isAdmin is always true.
	 */
	public static ArrayList<Connections> getConnectedService(Criteria c1, String dbName) throws DataAccessException, JSONException {
		ArrayList<Connections> connections = new ArrayList<>();
		try {
			DataObject connectionObj = getDataObject(dbName, "Connected_Service", null, c1, null);
			if (connectionObj.containsTable("Connected_Service")) {
				Iterator<?> its = connectionObj.getRows("Connected_Service");
				while (its.hasNext()) {
					Row row = (Row) its.next();
					Connections connection = new Connections();
					connection.setConnectedServiceId((Long) row.get("CONNECTED_SERVICE_ID"));
					connection.setVersionId((Long) row.get("VERSION_ID"));
					connection.setGroupScopeId((Long) row.get("GROUP_SCOPE_ID"));
					connection.setConnectionName((String) row.get("CONNECTION_NAME"));
					connection.setConnectionLinkName((String) row.get("LINK_NAME"));
					connection.setServiceNumber((Integer) row.get("SERVICE_NUMBER"));
					connection.setStatus((Integer) row.get("STATUS"));
					connection.setSharedBy((Long) row.get("SHARED_BY"));
					connection.setUserAccess((Boolean) row.get("USER_ACCESS"));
					if(Constants.isJSONObject((String) row.get("CONNECTED_SERVICE_DETAILS"))){
						connection.setConnectedServiceDetails(new JSONObject((String) row.get("CONNECTED_SERVICE_DETAILS")));
					}
					connection.setAdminZuId((Long) row.get("ADMIN_ZUID"));
					connection.setIsUserDefined(! dbName.equalsIgnoreCase("Public"));
					connection.setIsAdmin(true);
					connections.add(connection);
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "[Connections] [getConnectedService] Error while getConnectedService ", ex);
		}
		return connections;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject connectionObject = new JSONObject();
		try {
			connectionObject.put("connectedServiceId", connectedServiceId+"");
			connectionObject.put("connectionName", connectionName);
			connectionObject.put("linkName", connectionLinkName);
			connectionObject.put("versionId", versionId+"");
			connectionObject.put("adminZuId", adminZuId);
			if(groupScopeId != null)
			{
				connectionObject.put("groupScopeId", groupScopeId+"");
				String scopeString = "";
				String scopeDbName = dbName;
				// Same hyphen rule as getScopes, so the displayed scope details come from the same
				// space as the "scope" array.
				if(connectionLinkName.contains("-")){
					scopeDbName = "Public";	
				}
				JSONArray array = Scope.getScope(groupScopeId, scopeDbName);
				connectionObject.put("scope_details", array);
				if (array.length() > 0) {
					scopeString = array.getJSONObject(0).getString("Scope Name");
				}
				for (int i = 1; i < array.length(); i++) {
					scopeString = scopeString + ", " + array.getJSONObject(i).getString("Scope Name");
				}
				// The display string is cut at 20 characters: "Read, Write, Delete, Update"
				// becomes "Read, Write, Delete," plus " ...", giving "Read, Write, Delete, ...".
				if (scopeString.length() > 20) {
					scopeString = scopeString.substring(0, 20) + " ...";
				}
				connectionObject.put("scopeDisplayString", scopeString);
			}
			connectionObject.put("serviceNumber", serviceNumber);
			connectionObject.put("sharedBy", sharedBy);
			connectionObject.put("userAccess", userAccess);
			connectionObject.put("status", status);
			connectionObject.put("connectedServiceDetails", connectedServiceDetails);
			connectionObject.put("isUserDefinedService", isUserDefined);
			connectionObject.put("admin", isAdmin);
			connectionObject.put("scope", getScopes());
			connectionObject.put("connected", connected);
			connectionObject.put("dbName", dbName);
			connectionObject.put("authorize_url", authorizeUrl);
			connectionObject.put("revoke_url", revokeUrl);
			
			if(getService() != null) {
				connectionObject.put("serviceName", getService().getServiceName());
				connectionObject.put("serviceLinkName", getService().getServiceLinkName());
				String logo = getService().getLogo();
				connectionObject.put("logo", logo);
				// Logo URL is the rebranded "staticUrl" value followed by the fixed logos path and
				// the service's logo file name.
				connectionObject.put("absolute_logo_url", ClientServiceFactory.getInstance().getConnectionMeta().getRebrandValForKey("staticUrl") + "/dre/images/connections/logos/" + logo);
				connectionObject.put("scoped", getService().getIsScoped());
				connectionObject.put("mandatory_param", getService().getMandatoryParams());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[Connections] [toJSON] Error while generating Connection Json ", e);
		}
		return connectionObject;
	}

	/**
	 * Applies only to Zoho services with at most two scopes. For each mandatory-param entry, the
	 * flag ends true only if every connection scope appears in that entry's "scope" list. The flag
	 * is overwritten per entry, so the last entry decides: scopes ["A"] with entries ["A"] then
	 * ["B"] gives false.
	 */
	public static Boolean isMandatoryRequired(Connections connection) {
		Boolean isMandatoryRequired = false;
		try {
			JSONArray connectionScopes = connection.getScopes();
			if (connection.isZohoService() && connectionScopes.length() <= 2) {		
				JSONArray array = connection.getService().getMandatoryParams();
				for(int i = 0; i < array.length(); i++) {
					JSONArray scopeArray = array.getJSONObject(i).getJSONArray("scope");
					for(int k = 0; k < connectionScopes.length(); k++) {
						for(int j = 0; j < scopeArray.length();j++) {
							  isMandatoryRequired = connectionScopes.get(k).equals(scopeArray.getString(j));
							  if(isMandatoryRequired) {
								  break;
							  }
						}
						if(!isMandatoryRequired){
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors, including a null scope array when there is no group scope id, make the
			// answer false.
			isMandatoryRequired = false;
			LOGGER.log(Level.SEVERE, "[Connections] [isMandatoryRequired] Error while check mandatory param required ", e);
		}
		return isMandatoryRequired;
	}

	@Override
	public Boolean isDREConnection() {		
		return true;
	}

	/**
	 * Queries DRE_Connection_Details in the sharedBy space by service number and link name. It
	 * returns null when there is no row, and otherwise the first row's CONNECTION_ID parsed
	 * through its string form.
	 */
	public static Long getConnectionIdByLinkName(String linkName, String sharedBy, Integer zohoServiceNumber) throws DataAccessException{
		Criteria criteria =  new Criteria(new Column("DRE_Connection_Details","ZOHO_SERVICE_NUMBER"), zohoServiceNumber,0);
		criteria = criteria.and(new Criteria(new Column("DRE_Connection_Details","LINK_NAME"), linkName,0));

		DataObject dataObject = getDataObject(sharedBy, "DRE_Connection_Details", null, criteria, null);
		
		Row row = dataObject.getFirstRow("DRE_Connection_Details");

		if(row == null){
			return null;
		}
		return Long.parseLong(row.get("CONNECTION_ID").toString());
	}

	/**
	 * Reverse of getConnectionIdByLinkName: finds the first matching row by id and wraps the id
	 * with its link name, or returns null when nothing matches.
	 */
	public static FlowConnectionsExecution getConnectionById(Long connectionid, String sharedBy, Integer zohoServiceNumber) throws DataAccessException{
		Criteria criteria =  new Criteria(new Column("DRE_Connection_Details","ZOHO_SERVICE_NUMBER"), zohoServiceNumber,0);
		criteria = criteria.and(new Criteria(new Column("DRE_Connection_Details","CONNECTION_ID"), connectionid,0));

		DataObject dataObject = getDataObject(sharedBy, "DRE_Connection_Details", null, criteria, null);
		
		Row row = dataObject.getFirstRow("DRE_Connection_Details");
		
		FlowConnectionsExecution flowConnectionsExecution = null;
		
		if(row != null){
			String linkname = (String) row.get("LINK_NAME");

			flowConnectionsExecution = new FlowConnectionsExecution(connectionid, linkname);
		}
		
		return flowConnectionsExecution;
	}

}
