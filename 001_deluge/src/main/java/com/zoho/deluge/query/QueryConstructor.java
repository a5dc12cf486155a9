package com.zoho.deluge.query;

import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.EntitySet;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Implementations decide the SQL dialect. The two-argument executeQuery returns entity sets keyed
 * by table alias, while the one-argument form reports whether records were affected.
 */
public interface QueryConstructor {

	/**
	 * To return the query string from the {@link Query} by the
	 * implementation class of the SQLQueryConstructor
	 * 
	 * @param query
	 * 
	 * @return - SQL query string (MYSQL, MSSQL, etc based on the
	 *         implementation class)
	 * @throws QueryConstructionException
	 */
	public String getQueryString(Query query) throws QueryConstructionException;
	
	/**
	 * To execute the {@link Query}.
	 * @param query
	 * @return - HashMap<tablealias, EntitySet> or HashMap<tablealias, ZCRecord>.
	 * @throws SQLException
	 * @throws QueryConstructionException
	 */
	public HashMap<String,EntitySet> executeQuery(Query query, ExecutionReferencer ref) throws SQLException, QueryConstructionException;
	
	/**
	 * To execute the {@link Query}.
	 * @param query
	 * @return - false if the query execution is performed for insert or update and there is no records. true if the query execution is performed for insert or update and there is records.
	 * @throws SQLException
	 * @throws QueryConstructionException
	 */
	public Object executeQuery(Query query) throws SQLException, QueryConstructionException;
	
	/**
	 * To fill Relation and EntityColumn values for given set of records passed (list of IDs of passed entity).
	 * @param qry
	 * @param id
	 */
	public HashMap<String,EntitySet> fetchAndFillEnities(Query qry, List<Long> id, EntitySet records);
}
