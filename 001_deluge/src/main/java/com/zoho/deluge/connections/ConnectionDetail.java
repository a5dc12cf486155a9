/*
 * Holds one stored credential record for a connection, plus static helpers that read, insert and
 * merge these records in the Connection_Details table and its Connection_Details_Mapping link
 * table. Reads go through getConnectionDetailDataObject, which joins the mapping row for a
 * connected service and user id to its details row; getConnectionDetails then turns that row into
 * an object. Writes either merge new JSON over the stored JSON and update the row, or insert a
 * details row and a mapping row when none exists. addConnectionDetailsForZoho ties these together:
 * it reuses a matching record through a new mapping, or generates a token by scope and stores it,
 * and then reads the stored record back.
 */
package com.zoho.deluge.connections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.workengine.services.connection.ConnectionInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable bean for one details row. connectionDetails holds the parsed CONNECTION_DETAILS JSON,
 * and the mandatory params live inside it under the MANDATORY_PARAMS key rather than in a field of
 * their own.
 */
public class ConnectionDetail extends Model {

	private static final Logger LOGGER = Logger.getLogger(ConnectionDetail.class.getName());
	private Long connectionId;
	private Long versionId;
	private Long groupScopeId;
	private JSONObject connectionDetails;
	private Boolean isEnable;
	/**
	 * Written from a Boolean when rows are saved; the cached copy is set to 1 for true or 0 for
	 * false.
	 */
	private Integer status;
	private Long zuId;
	/**
	 * Not filled by the row factory below; only setConnection assigns it.
	 */
	private Connections connection;
	/**
	 * Read from the SUBDOMAIN column, and separate from the subdomain value that getSubDomainValue
	 * reads out of the mandatory params.
	 */
	private String subDomain;

	public Long getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(Long connectionId) {
		this.connectionId = connectionId;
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

	public void setGroupScopeId(Long gropuScopeId) {
		this.groupScopeId = gropuScopeId;
	}

	public JSONObject getConnectionDetails() {
		return connectionDetails;
	}

	public void setConnectionDetails(JSONObject connectionDetails) {
		this.connectionDetails = connectionDetails;
	}

	public Boolean getIsEnable() {
		return isEnable;
	}

	public void setIsEnable(Boolean isEnable) {
		this.isEnable = isEnable;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	/**
	 * Reads the nested object from connectionDetails, so connectionDetails must be set first;
	 * returns null when the key is absent.
	 */
	public JSONObject getMandatoryParams() throws JSONException {
		return getConnectionDetails().has(ConnectionDetailsConstants.MANDATORY_PARAMS)
				? getConnectionDetails().getJSONObject(ConnectionDetailsConstants.MANDATORY_PARAMS)
				: null;
	}

	/**
	 * Creates the details object on first use, so this works on a fresh instance; it replaces any
	 * earlier mandatory params as a whole.
	 */
	public void setMandatoryParams(JSONObject mandatoryParam) throws JSONException {
		if (getConnectionDetails() == null) {
			connectionDetails = new JSONObject();
		}
		connectionDetails.put(ConnectionDetailsConstants.MANDATORY_PARAMS, mandatoryParam);
	}

	public Long getZuId() {
		return zuId;
	}

	public void setZuId(Long zuId) {
		this.zuId = zuId;
	}

	public Connections getConnection() {
		return connection;
	}

	public void setConnection(Connections connection) {
		this.connection = connection;
	}

	/**
	 * Looks up subDomainStr in the mandatory params and returns the value as is for a domain URL,
	 * or with a trailing dot for use as a host prefix; for example, the value eu gives eu. when
	 * isDomainUrl is false. Returns an empty string when the params or the key are missing.
	 */
	public String getSubDomainValue(String subDomainStr, Boolean isDomainUrl) throws JSONException {
		if (getMandatoryParams() != null) {
			JSONObject mandParams = getMandatoryParams();
			if (mandParams.has(subDomainStr)) {
				return mandParams.getString(subDomainStr) + ((isDomainUrl) ? "" : ".");
			}
		}
		return "";
	}

	/**
	 * Returns null for a null row. Otherwise it parses the CONNECTION_DETAILS string into JSON,
	 * which throws JSONException on bad text, and copies each column into a new instance; the
	 * connection argument is not read.
	 */
	public static ConnectionDetail getConnectionDetails(Connections connection, Row row) throws JSONException {
		ConnectionDetail conDetails = null;
		if (row != null) {
			JSONObject connectionDetails = new JSONObject((String) row.get("CONNECTION_DETAILS"));
			conDetails = new ConnectionDetail();
			conDetails.setConnectionId((Long) row.get("CONNECTION_ID"));
			conDetails.setVersionId((Long) row.get("VERSION_ID"));
			conDetails.setGroupScopeId((Long) row.get("GROUP_SCOPE_ID"));
			conDetails.setConnectionDetails(connectionDetails);
			conDetails.setIsEnable((Boolean) row.get("IS_ENABLE"));
			conDetails.setStatus((Integer) row.get("STATUS"));
			conDetails.setZuId((Long) row.get("ZUID"));
			conDetails.setSubDomain((String) row.get("SUBDOMAIN"));
		}
		return conDetails;
	}

	/**
	 * Returns the first joined details row for this connected service and user, or null when the
	 * join found no details row.
	 */
	public static ConnectionDetail getConnectionDetail(Connections connection, String ZUID) throws Exception {
		ConnectionDetail conDetail = null;
		DataObject connectionObj = getConnectionDetailDataObject(connection, ZUID);
		if (connectionObj.containsTable("Connection_Details")) {
			Row row = connectionObj.getFirstRow("Connection_Details");
			conDetail = getConnectionDetails(connection, row);
		}

		return conDetail;
	}

	/**
	 * Filters mapping rows on the connection's connected service id and the given user id, and
	 * joins each to its details row by CONNECTION_ID; callers use containsTable to learn whether
	 * anything matched.
	 */
	public static DataObject getConnectionDetailDataObject(Connections connection, String ZUID) throws Exception {
		Criteria c1 = new Criteria(new Column("Connection_Details_Mapping",
				"CONNECTED_SERVICE_ID"), connection.getConnectedServiceId(),
				0);
		Criteria c2 = new Criteria(
				new Column("Connection_Details_Mapping", "ZUID"), ZUID,
				0);

		Join connectedServiceJoin1 = new Join("Connection_Details_Mapping", "Connection_Details",
				new String[] { "CONNECTION_ID" },
				new String[] { "CONNECTION_ID" }, 1);

		ArrayList<Join> joins = new ArrayList<Join>();
		joins.add(connectedServiceJoin1);

		// The query runs against the connection's own database name, as do all reads and writes
		// here.
		DataObject connectionObj = getDataObject(connection.getDbName(), "Connection_Details_Mapping", null,
				c1.and(c2), joins);
		return connectionObj;
	}

	/**
	 * Parses scopeStr as a JSON array of scope names and asks the connection service for a token
	 * covering them with the user's ticket; the result may carry an error key instead of tokens,
	 * which the caller checks.
	 */
	public static JSONObject getConnectionDetailsForZohoService(String scopeStr, String userTicket)
			throws JSONException, IOException, DataAccessException {
		JSONObject connectionDetails = new JSONObject();
		JSONArray scopesArray = new JSONArray(scopeStr);
		LOGGER.log(Level.INFO, "[Connections] [authenticateZohoConnection] [debug] [scopes] {0}", scopesArray);
		String[] scopeStrArray = Constants.jsonArrayToStringArray(scopesArray);
		ConnectionInterface connectionInterface = ClientServiceFactory.getInstance().getConnectionMeta();
		LOGGER.log(Level.SEVERE, "----------------Started Genrating---------------");
		connectionDetails = connectionInterface.generateAuthTokenByScope(scopeStrArray,
				userTicket);
		return connectionDetails;

	}

	/**
	 * Inserts a details row and then a mapping row pointing at it, so the insert order matters.
	 * Any exception is logged and reported as false instead of being thrown.
	 */
	public static Boolean addConnectionDetails(Connections connection, String ZUID, JSONObject connectionDetails,
			Boolean status) throws IOException, JSONException, DataAccessException {
		LOGGER.log(Level.SEVERE, "$$$$$$$$$$$$Start of updating connectionDetails to the CONNECTION_DETAILS table");
		try {
			Row connectionDetailsRow = new Row("Connection_Details");
			connectionDetailsRow.set("VERSION_ID", connection.getVersionId());
			connectionDetailsRow.set("GROUP_SCOPE_ID", connection.getGroupScopeId());
			connectionDetailsRow.set("CONNECTION_DETAILS", connectionDetails.toString());
			connectionDetailsRow.set("IS_ENABLE", true + "");
			connectionDetailsRow.set("STATUS", status);
			connectionDetailsRow.set("MANDATORY_PARAMS", "");
			connectionDetailsRow.set("ZUID", ZUID);
			addRow(connection.getDbName(), connectionDetailsRow);

			Row connectionDetailsMappingRow = new Row("Connection_Details_Mapping");
			connectionDetailsMappingRow.set("CONNECTED_SERVICE_ID",
					connection.getConnectedServiceId());
			connectionDetailsMappingRow.set("CONNECTION_ID",
					connectionDetailsRow.get("CONNECTION_ID"));
			// The mapping stores the user id as a Long, so ZUID must be a numeric string, or the
			// NumberFormatException ends in false.
			connectionDetailsMappingRow.set("ZUID", Long.parseLong((ZUID)));
			addRow(connection.getDbName(), connectionDetailsMappingRow);

			// When the connection is not user-access and this user is not the current admin, the
			// connected service's ADMIN_ZUID is switched to this user.
			if (!connection.getUserAccess() && !connection.getAdminZuId().toString().equals(ZUID)) {
				Criteria c = new Criteria(
						new Column("Connected_Service", "CONNECTED_SERVICE_ID"),
						connection.getConnectedServiceId(), 0);
				DataObject connectionObj = getDataObject(connection.getDbName(), "Connected_Service", null, c,
						null);
				Row row = connectionObj.getFirstRow("Connected_Service");
				row.set("ADMIN_ZUID", ZUID);
				updateRow(connection.getDbName(), row, connectionObj);
			}

			LOGGER.log(Level.SEVERE, "$$$$$$$$$$$$Row updated connectionDetails to the CONNECTION_DETAILS table");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,
					"$$$$$$$$$$$$:::::::Error in populating the connectionDetails to the CONNECTION_DETAILS table", ex);
			return false;
		}
		return true;

	}

	/**
	 * Merges and updates when a details row already exists for this service and user. Otherwise it
	 * inserts one and turns a false result into an exception.
	 */
	public static void updateConnectionDetails(Connections connection, String ZUID, JSONObject connectionDetails,
			Boolean status) throws Exception {

		DataObject connectionDetailObj = getConnectionDetailDataObject(connection, ZUID);

		if (connectionDetailObj.containsTable("Connection_Details")) {

			// Removed from the new JSON before merging, though the merge below brings it back if
			// the stored JSON has it.
			connectionDetails.remove("isEncrypted");
			Row connectionDetailRow = connectionDetailObj.getFirstRow("Connection_Details");
			String oldConnectionDetailsStr = (String) connectionDetailRow.get("CONNECTION_DETAILS");
			JSONObject oldConnectionDetailJson = new JSONObject(oldConnectionDetailsStr);

			// keep old keys that the new connection details do not contain
			Iterator<?> itr = oldConnectionDetailJson.keys();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				// New values win and stored keys fill the gaps; for example, stored {a:1,b:2} and
				// new {a:3} give {a:3,b:2}.
				if (!connectionDetails.has(key)) {
					connectionDetails.put(key, oldConnectionDetailJson.get(key));
				}
			}
			// Set after the merge, so any stored issued_at is replaced by the current time in
			// milliseconds, kept as a string.
			connectionDetails.put("issued_at", System.currentTimeMillis() + "");
			connectionDetailRow.set("CONNECTION_DETAILS", connectionDetails.toString());
			connectionDetailRow.set("STATUS", status);
			updateRow(connection.getDbName(), connectionDetailRow, connectionDetailObj);
		} else {
			if (!addConnectionDetails(connection, ZUID, connectionDetails, status)) {
				throw new Exception("Unable to store connection details");
			}
		}
	}

	/**
	 * Reuses a matching details record when getSimilarConnectionDetails finds one, by adding a
	 * mapping for this connection; otherwise it generates a token from the connection's scopes and
	 * stores it. In both cases it reads the stored record back and throws when none is found, so
	 * the caller gets the JSON that was actually saved.
	 */
	public static JSONObject addConnectionDetailsForZoho(Connections connection, String ZUID, String userTicket) throws Exception {
		DataObject connectionObj = getSimilarConnectionDetails(connection.getDbName(), connection.getVersionId(),
				connection.getGroupScopeId(), connection.getConnectedServiceId(), ZUID, connection.getServiceNumber());

		if (connectionObj.containsTable("Connection_Details")
				&& connectionObj.containsTable("Connected_Service")) {
			Long connectedServiceId = (Long) connectionObj.getFirstValue("Connected_Service",
					"CONNECTED_SERVICE_ID");
			// Loads the matched service as a Connections object, passing the sharer id as a
			// string, so that its link name can drive the mapping lookup.
			Connections reuseConnection = Connections.getConnection(connectedServiceId,
					Long.toString(connection.getSharedBy().longValue()), connection.getServiceNumber(), ZUID);
			updateConnectionDetailsMapping(reuseConnection, connection, ZUID);
			LOGGER.log(Level.INFO, "[Connections] [authenticateZohoConnection] [debug] [mapping] success");
		} else {

			JSONObject connectionDetails = getConnectionDetailsForZohoService(connection.getScopes().toString(), userTicket);

			if (connectionDetails.has("error")) {
				// On a generation error nothing is stored here, and the read-back below decides
				// the outcome.
				ErrorConstants.fileError(102, "internalExcep", "internalExcep",
						new String[] { "Error while generating the authtoken" }, -1);
			} else {
				LOGGER.log(Level.INFO, "[Connections] [authenticateZohoConnection] [debug] [No Error]");
				// The merge branch of updateConnectionDetails replaces this numeric value with a
				// string timestamp, while the insert branch keeps it.
				connectionDetails.put("issued_at", System.currentTimeMillis());

				updateConnectionDetails(connection, ZUID + "", connectionDetails, true);
				LOGGER.log(Level.INFO, "[Connections] [authenticateZohoConnection] [debug] Updated");
			}

		}
		ConnectionDetail storedDetail = getConnectionDetail(connection, ZUID);
		if (storedDetail == null) {
			throw new Exception("No connection details stored for this connection");
		}
		return storedDetail.getConnectionDetails();

	}
	
    /**
     * Updates one details row found by CONNECTION_ID instead of by service and user, with the same
     * merge of old keys and a fresh issued_at. It also refreshes the cached ConnectionDetail that
     * connection holds for the row's ZUID, so the in-memory state matches the stored row.
     */
    public static String updateConnectionDetails(Long connectionId, JSONObject connectionDetailsJSON,
            String dbName, Boolean status, Connections connection) throws Exception{
        connectionDetailsJSON.remove("isEncrypted");
        Criteria c1 = new Criteria(new Column("Connection_Details", "CONNECTION_ID"),
                connectionId, 0);
        DataObject connectionObj = getDataObject(dbName, "Connection_Details", null, c1, null);

        Row connectionDetailRow = connectionObj.getFirstRow("Connection_Details");

        String oldConnectionDetailsStr = (String) connectionDetailRow.get("CONNECTION_DETAILS");
        JSONObject oldConnectionDetailJson = new JSONObject(oldConnectionDetailsStr);
        Iterator<?> itr = oldConnectionDetailJson.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            if (!connectionDetailsJSON.has(key)) {
                connectionDetailsJSON.put(key, oldConnectionDetailJson.get(key));
            }
        }
        connectionDetailsJSON.put("issued_at", System.currentTimeMillis()+"");  // setting issued time 
        connectionDetailRow.set("CONNECTION_DETAILS", connectionDetailsJSON.toString());
        connectionDetailRow.set("STATUS", status);
        // The cache entry is looked up by the row's ZUID; status true becomes 1 and false becomes
        // 0 to fit the Integer field.
        if (connection.getConnectionDetail(connectionDetailRow.get("ZUID").toString()) != null) {
        	ConnectionDetail connectionDetail = connection.getConnectionDetail(connectionDetailRow.get("ZUID").toString());
        	connectionDetail.setConnectionDetails(connectionDetailsJSON);
        	connectionDetail.setStatus((status)?1:0);
        }
        updateRow(dbName, connectionDetailRow, connectionObj);
        return null;
    }
        

	/**
	 * Finds the mapping row for the reused service's link name and this user, and copies its
	 * CONNECTION_ID into a new mapping for connection, so both services share one details row.
	 * Does nothing when no mapping matched or connection has no connected service id.
	 */
	public static void updateConnectionDetailsMapping(Connections reuseConnection, Connections connection, String ZUID)
			throws Exception {
		Criteria c1 = new Criteria(new Column("Connected_Service", "LINK_NAME"),
				reuseConnection.getConnectionLinkName(), 0);
		Criteria c2 = new Criteria(
				new Column("Connection_Details_Mapping", "ZUID"), ZUID,
				0);

		Join connectedServiceJoin = new Join("Connected_Service", "Connection_Details_Mapping",
				new String[] { "CONNECTED_SERVICE_ID" },
				new String[] { "CONNECTED_SERVICE_ID" }, 1);

		ArrayList<Join> joins = new ArrayList<Join>();
		joins.add(connectedServiceJoin);

		DataObject connectionObj = getDataObject(connection.getDbName(), "Connected_Service", null,
				c1.and(c2), joins);

		if (connectionObj.containsTable("Connection_Details_Mapping")
				&& connection.getConnectedServiceId() != null) {
			Row row = connectionObj.getFirstRow("Connection_Details_Mapping");
			Row connectionDetailsMappingRow = new Row("Connection_Details_Mapping");
			connectionDetailsMappingRow.set("CONNECTED_SERVICE_ID",
					connection.getConnectedServiceId());
			connectionDetailsMappingRow.set("CONNECTION_ID",
					row.get("CONNECTION_ID"));
			connectionDetailsMappingRow.set("ZUID", ZUID);
			addRow(connection.getDbName(), connectionDetailsMappingRow);
			LOGGER.log(Level.INFO, "[Connections] [authenticateZohoConnection] [debug] mapping added success");
		}
	}

	/**
	 * Joins Connected_Service to its mapping on the service id and on ADMIN_ZUID against the
	 * mapping ZUID, then to the details row. It filters on the given service id, admin user, group
	 * scope, version, service number and details STATUS.
	 */
	public static DataObject getSimilarConnectionDetails(String dbName, Long versionId, Long groupScopeId,
			Long connectedServiceId, String ZUID, Integer zohoServiceNumber) throws DataAccessException {
		Criteria c1 = new Criteria(
				new Column("Connected_Service", "CONNECTED_SERVICE_ID"),
				connectedServiceId, 1);
		Criteria c2 = new Criteria(new Column("Connected_Service", "ADMIN_ZUID"),
				ZUID, 0);
		Criteria c3 = new Criteria(new Column("Connected_Service", "GROUP_SCOPE_ID"),
				groupScopeId, 0);
		Criteria c4 = new Criteria(new Column("Connected_Service", "VERSION_ID"),
				versionId, 0);
		Criteria c5 = new Criteria(
				new Column("Connected_Service", "SERVICE_NUMBER"), zohoServiceNumber,
				0);
		Criteria c6 = new Criteria(
				new Column("Connection_Details", "STATUS"), 1, 0);

		Join connectedServiceJoin1 = new Join("Connected_Service", "Connection_Details_Mapping",
				new String[] { "CONNECTED_SERVICE_ID",
						"ADMIN_ZUID" },
				new String[] { "CONNECTED_SERVICE_ID",
						"ZUID" },
				1);
		Join connectedServiceJoin2 = new Join("Connection_Details_Mapping", "Connection_Details",
				new String[] { "CONNECTION_ID" },
				new String[] { "CONNECTION_ID" }, 1);

		ArrayList<Join> joins = new ArrayList<Join>();
		joins.add(connectedServiceJoin1);
		joins.add(connectedServiceJoin2);

		DataObject connectionObj = getDataObject(dbName, "Connected_Service", null,
				c1.and(c2).and(c3).and(c4).and(c5).and(c6), joins);
		return connectionObj;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return null;
	}

	public String getSubDomain() {
		return subDomain;
	}

	public void setSubDomain(String subDomain) {
		this.subDomain = subDomain;
	}

}
