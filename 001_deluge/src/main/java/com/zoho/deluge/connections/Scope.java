/*
 * Holds one OAuth scope (id, version id, display name and value) and reads the scopes that belong
 * to a group scope. Each of the three group queries joins Service_Scope to
 * Service_Group_Scope_Details on SCOPE_ID, and that to Service_Group_Scope on GROUP_SCOPE_ID. Each
 * filters on the group id and walks the Service_Scope rows. They differ only in what they take
 * from each row and in how they handle a null group id or an error. getScope(Row) turns a single
 * row into an object, and toJSON writes that object with the ScopeConstants keys.
 */
package com.zoho.deluge.connections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.Serializable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scope extends Model implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(Scope.class.getName());

    private Long scopeId;
    /**
     * versionId is neither set by getScope(Row) nor written by toJSON, so it holds only what a
     * caller sets.
     */
    private Long versionId;
    private String scopeDisplayName;
    private String scopeValue;

    public Long getScopeId() {
        return scopeId;
    }

    public void setScopeId(Long scopeId) {
        this.scopeId = scopeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getScopeDisplayName() {
        return scopeDisplayName;
    }

    public void setScopeDisplayName(String scopeDisplayName) {
        this.scopeDisplayName = scopeDisplayName;
    }

    public String getScopeValue() {
        return scopeValue;
    }

    public void setScopeValue(String scopeValue) {
        this.scopeValue = scopeValue;
    }

    /**
     * Returns the SCOPE_VALUE of each scope in the group. A null group id or any failure gives
     * null, not an empty array.
     */
    public static JSONArray getScopeArray(Long groupScopeId, String dbName) {

        try {

            if (groupScopeId == null) {

                return null;

            }

            JSONArray scopes = new JSONArray();
            Persistence per = Constants.getPersistence(dbName);
            // Selects all columns. The joins exist so the filter on
            // Service_Group_Scope.GROUP_SCOPE_ID can reach scopes through the details table.
            SelectQuery services = new SelectQueryImpl(new Table("Service_Scope"));
            services.addSelectColumn(new Column(null, "*"));

            Criteria criteria = new Criteria(new Column("Service_Group_Scope", "GROUP_SCOPE_ID"), groupScopeId, 0); //No I18N
            Join connectedServiceJoin = new Join("Service_Scope", "Service_Group_Scope_Details", new String[]{"SCOPE_ID"}, new String[]{"SCOPE_ID"}, 1); //No I18N
            Join connectedServiceJoin1 = new Join("Service_Group_Scope_Details", "Service_Group_Scope", new String[]{"GROUP_SCOPE_ID"}, new String[]{"GROUP_SCOPE_ID"}, 1); //No I18N

            services.addJoin(connectedServiceJoin);
            services.addJoin(connectedServiceJoin1);

            services.setCriteria(criteria);
            DataObject connectionObj = per.get(services);

            // Only the Service_Scope rows of the joined result are walked.
            Iterator itr = connectionObj.getRows("Service_Scope"); //No I18N

            while (itr.hasNext()) {

                Row row = (Row) itr.next();
                String scopeName = (String) row.get("SCOPE_VALUE"); //No I18N
                scopes.put(scopeName);

            }

            return scopes;

        } catch (Exception ex) {

            LOGGER.log(Level.SEVERE, "[Connections] [Scope] [getScopeArray] Error while getScopeArray " , ex);
            
            return null;
        }

    }
    
    /**
     * Same query as getScopeArray, but collects SCOPE_ID values. A null group id or any failure
     * gives null.
     */
    public static JSONArray getScopeIdArray(Long groupScopeId, String dbName) {

        try {

            if (groupScopeId == null) {

                return null;

            }

            JSONArray scopes = new JSONArray();
            Persistence per = Constants.getPersistence(dbName);
            SelectQuery services = new SelectQueryImpl(new Table("Service_Scope"));
            services.addSelectColumn(new Column(null, "*"));

            Criteria criteria = new Criteria(new Column("Service_Group_Scope", "GROUP_SCOPE_ID"), groupScopeId, 0); //No I18N
            Join connectedServiceJoin = new Join("Service_Scope", "Service_Group_Scope_Details", new String[]{"SCOPE_ID"}, new String[]{"SCOPE_ID"}, 1); //No I18N
            Join connectedServiceJoin1 = new Join("Service_Group_Scope_Details", "Service_Group_Scope", new String[]{"GROUP_SCOPE_ID"}, new String[]{"GROUP_SCOPE_ID"}, 1); //No I18N

            services.addJoin(connectedServiceJoin);
            services.addJoin(connectedServiceJoin1);

            services.setCriteria(criteria);
            DataObject connectionObj = per.get(services);

            Iterator itr = connectionObj.getRows("Service_Scope"); //No I18N

            while (itr.hasNext()) {

                Row row = (Row) itr.next();
                // Parses the id from its text form, so any column value whose toString is a plain
                // integer is accepted.
                Long scopeId = Long.valueOf(row.get("SCOPE_ID").toString()); //No I18N
                scopes.put(scopeId);

            }

            return scopes;

        } catch (Exception ex) {

            LOGGER.log(Level.SEVERE, "[Connections] [Scope] [getScopeIdArray] Error while getScopeIdArray ", ex);
            
            return null;
            
        }

    }

    /**
     * Builds a Scope from one row's SCOPE_DISPLAY_NAME, SCOPE_VALUE and SCOPE_ID, leaving
     * versionId unset. The id is cast to Long, so a row holding another type throws
     * ClassCastException.
     */
    public static Scope getScope(Row row) {

        String scopeDisplayName = (String) row.get("SCOPE_DISPLAY_NAME"); //No I18N
        String scopeValue = (String) row.get("SCOPE_VALUE"); //No I18N
        Long scopeId = (Long) row.get("SCOPE_ID"); //No I18N

        Scope scope = new Scope();
        scope.setScopeDisplayName(scopeDisplayName);
        scope.setScopeValue(scopeValue);
        scope.setScopeId(scopeId);

        return scope;

    }

    /**
     * Unlike the two array methods, a null group id gives an empty array. An error is logged, and
     * the scopes gathered before it are returned instead of null.
     */
    public static JSONArray getScope(Long groupScopeId, String dbName) {

        JSONArray scopes = new JSONArray();

        try {

            if (groupScopeId == null) {

                return scopes;

            }
            Persistence per = Constants.getPersistence(dbName);
            SelectQuery services = new SelectQueryImpl(new Table("Service_Scope"));
            services.addSelectColumn(new Column(null, "*"));

            Criteria criteria = new Criteria(new Column("Service_Group_Scope", "GROUP_SCOPE_ID"), groupScopeId, 0); //No I18N
            Join connectedServiceJoin = new Join("Service_Scope", "Service_Group_Scope_Details", new String[]{"SCOPE_ID"}, new String[]{"SCOPE_ID"}, 1); //No I18N
            Join connectedServiceJoin1 = new Join("Service_Group_Scope_Details", "Service_Group_Scope", new String[]{"GROUP_SCOPE_ID"}, new String[]{"GROUP_SCOPE_ID"}, 1); //No I18N

            services.addJoin(connectedServiceJoin);
            services.addJoin(connectedServiceJoin1);

            services.setCriteria(criteria);
            DataObject connectionObj = per.get(services);

            Iterator itr = connectionObj.getRows("Service_Scope"); //No I18N

            while (itr.hasNext()) {

                Row row = (Row) itr.next();

                String scopeName = (String) row.get("SCOPE_DISPLAY_NAME"); //No I18N
                String scopeValue = (String) row.get("SCOPE_VALUE"); //No I18N

                JSONObject json = new JSONObject();
                // These objects use the keys "Scope Name" and "Scope Value", not the
                // ScopeConstants keys used by toJSON.
                json.put("Scope Name", scopeName); //No I18N
                json.put("Scope Value", scopeValue); //No I18N

                scopes.put(json);

            }

        } catch (Exception ex) {

            LOGGER.log(Level.SEVERE, "[Connections] [Scope] [getScope] Error while getScope ", ex);
            
        }

        return scopes;

    }

    /**
     * Writes displayName, value and scopeId, matching ScopeConstants. A null field is left out,
     * because JSONObject.put with a null value removes the key.
     */
    @Override
    public JSONObject toJSON() throws JSONException {

        JSONObject json = new JSONObject();
        json.put("displayName", getScopeDisplayName()); //No I18N
        json.put("value", getScopeValue()); //No I18N
        json.put("scopeId", getScopeId()); //No I18N

        return json;

    }

}
