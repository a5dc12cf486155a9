/*
 * Defines the operations a query backend must provide: rendering a query as a string, firing read
 * queries and returning entity sets by name, and reading column values. It also covers firing
 * write queries singly or as a list, and deleting, updating and inserting records. The record
 * operations are driven by form views, parse-tree nodes and maps keyed by component ID.
 * Implementations are handed the ExecutionReferencer for symbol lookups.
 */
package com.zoho.deluge.query;

import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.FetchCriteria;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.workengine.parser.symbolTable.NView;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public interface QueryInterface
{
	public boolean isCPA();
	
	public Object fireQuery(Query qryObj, ExecutionReferencer referencer, boolean isgetRecords) throws SQLException,QueryConstructionException;
	
	public HashMap<String, EntitySet> fetchRecords(Query qryObj, ExecutionReferencer referencer) throws Exception;

	public Object fireAndGetColumnValues(Query query, String columnName, String tableName) throws Exception;
	
	/**
	 * The list overload fires several write queries in one call; the single-query overload below
	 * fires one.
	 */
	public void fireWriteQueries(List<Query> queries) throws SQLException;

	public void fireWriteQueries(Query updQry) throws SQLException;

	public String getQueryString(Query qry) throws QueryConstructionException;

	public void deleteRecords(NView form, CommonTree node, FetchCriteria<?, ?> nfetchCriteria, ExecutionReferencer referencer, int executionType) throws Exception;

	public void updateRecords(CommonTree node, DelugeExpression expression, String componentName, HashMap<Long, Object> insertMap, Query ZCqryObj,ExecutionReferencer referencer);

	public HashMap<String, Long> insertRecords(NView design, HashMap<Long, Object> insertMap, InsertQuery insertQry, HashMap<Long, Long> RowSet, boolean isListValue, int executionType, ExecutionReferencer referencer) throws Exception;
}
