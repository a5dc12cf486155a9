/*
 * Runs deluge queries through a QueryConstructor and turns JDBC result rows into maps from table
 * name to EntitySet. Both result-set readers first group the select columns by table alias with
 * reOrderColumnByTable, then for each row and alias build or reuse an Entity keyed by its first
 * primary key column. They convert DATE and DATETIME values and merge repeated column values
 * through addOrUpdateColumn. mergeRelatedEntitySet also copies a relation table's update value
 * onto matching main entities, and both readers close the result set in a finally block.
 */
package com.zoho.deluge.util;

import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.adapter.postgres.PostgresResultSetAdapter;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.ColumnValueObj;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.query.Query;
import com.zoho.deluge.query.QueryConstructor;
import com.zoho.deluge.query.RelatedColumn;
import com.zoho.deluge.query.RelatedQuery;
import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.query.SelectQuery;
import com.zoho.deluge.query.Table;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.workengine.parser.symbolTable.NView;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains static methods to fire the query and get the results.
 */
public class TransactionUtil {
    private static Logger logger = Logger.getLogger(TransactionUtil.class.getName());
    /**
     * Each pattern is used twice: once to format a raw column value and again to parse it back
     * strictly, so both steps must use the same pattern.
     */
    public static String sqlDateFormat = "yyyy-MM-dd";
    public static String sqlDateTimeFormat = "yyyy-MM-dd HH:mm:ss";

	/**
	 * This function executes the query and then set the result values to entity List. 
	 * 
	 * @param qry -> Query object before firing the query and entitySet after executing form there
	 * @return return the query Result
	 * @throws SQLException, QueryConstructionException
	 */

	public static Object fireQuery(Query qry, QueryConstructor queryConstructor) throws SQLException, QueryConstructionException { 
		// Delegates to the constructor's single-argument executeQuery, so no ExecutionReferencer
		// reaches it.
		return queryConstructor.executeQuery(qry);
	}

	/**
	 * This function executes the query and then set the result values to entity List. 
	 * 
	 * @param qry -> Query object before firing the query and entitySet after executing form there
	 * @param reference -> Reference to get the framework meta details.
	 * @return return the query Result
	 * @throws SQLException, QueryConstructionException
	 */

	public static Object fireQuery(Query qry, QueryConstructor queryConstructor, ExecutionReferencer reference) throws SQLException, QueryConstructionException { 
		// Passes a null statement to the four-argument overload, which hands only the query and
		// reference to the constructor.
		return fireQuery(qry, null, queryConstructor, reference);
	}

	/**
	 * This function executes the query and then set the result values to entity List. 
	 * 
	 * @param qry -> Query object before firing the query and entitySet after executing form there
	 * @param statement -> 'DelugeStatement' of the record object.
	 * @param reference -> Reference to get the framework meta details.
	 * @return return the query Result
	 * @throws SQLException, QueryConstructionException
	 */

	public static HashMap<String, EntitySet> fireQuery(Query qry, DelugeStatement statement, QueryConstructor queryConstructor, ExecutionReferencer reference) throws SQLException, QueryConstructionException {
		HashMap<String,EntitySet> entitySet = queryConstructor.executeQuery(qry, reference);
		return entitySet;
	}

	/**
	 * Fills relatedEntities in place and returns the same map, keyed by real table name. Rows of
	 * the relation table also write relQuery's update value onto entities of mainEntitySet, under
	 * relQuery's custom column name. The main entity is found by the long value of the criteria
	 * column.
	 */
	public static HashMap<String, EntitySet> mergeRelatedEntitySet(ResultSetAdapter rsa, Query qry, EntitySet mainEntitySet, ExecutionReferencer reference, HashMap<String, EntitySet> relatedEntities, RelatedQuery relQuery) throws MetaDataException {
		String tableName = qry.getTable().getTableName();
		SelectQuery selQry = (SelectQuery)qry;
		HashMap<String, List<SelectColumn>> columnsMap = reOrderColumnByTable(selQry.getColumns());
		HashMap<String, Table> tablesList = selQry.getTablesList();
		int columnCount = 0;
		boolean isRelationTable = false;
		// When set, relation-table entities are also stored in relatedEntities; otherwise their
		// rows serve only to copy values onto main entities.
		boolean isALTable = relQuery.getGroupFieldInd();
		ResultSet rs = null;

		try {
			// For the Postgres adapter the result set is taken through the superclass's getResultSet via reflection
			if(rsa instanceof PostgresResultSetAdapter) {
				// The reflective lookup only finds getResultSet if the adapter's direct superclass
				// declares it; setAccessible lets a non-public method be invoked.
				Method mtd = rsa.getClass().getSuperclass().getDeclaredMethod("getResultSet");
				mtd.setAccessible(true);
				rs = (ResultSet)mtd.invoke(rsa);
			}
			else {
				rs = rsa.getResultSet();
			}
			columnCount = columnsMap.size();
			while(rs.next() ) {
				// HashMap key order is unspecified, so aliases within a row are visited in no
				// fixed order.
				Iterator<String> tableAliasNamesList = columnsMap.keySet().iterator();
				while(tableAliasNamesList.hasNext()) {
					String tableAliasName = tableAliasNamesList.next();
					// Aliases are resolved to real table names, so two aliases of one table feed
					// the same map entry.
					tableName = (tablesList.get(tableAliasName)).getTableName();
					isRelationTable = tableName.equals(relQuery.getRelationTable());
					// Only the first primary key column is used as the entity key.
					String pkColumn = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
					Entity entity = new Entity(tableName,pkColumn);
					List<SelectColumn> columns = columnsMap.get(tableAliasName);
					columnCount = columns.size();
					for(int i=0; i< columnCount;i++) {
						SelectColumn column = columns.get(i);
						String columnType = column.getColumnType();
						Object value = rs.getObject(column.getColumnIndex());
						if(columnType != null && value != null) {
							// Formatting to yyyy-MM-dd and parsing back drops the time of day: a
							// value at 13:45:10 becomes midnight of the same day in the default
							// time zone.
							if(columnType.equals("DATE")) {
								DateFormat simpleDateFormat = new SimpleDateFormat(sqlDateFormat);
								String sqlDateValue = simpleDateFormat.format(value);
								value = getDate(sqlDateValue);
							}
							else if(columnType.equals("DATETIME")) {
								DateFormat simpleDateFormat = new SimpleDateFormat(sqlDateTimeFormat);
								String sqlDateValue = simpleDateFormat.format(value);
								value = getDateTime(sqlDateValue);
							}
						}
						// The update value of the relation table is copied onto the matching main entity
						if(isRelationTable && column.getColumnName().equals(relQuery.getUpdateValColumn())) {
							// The criteria column is read by name from the current row, not
							// through the SelectColumn index.
							Entity mainEntity = mainEntitySet.getEntity(rs.getLong(relQuery.getCriteriaValColumn().getColumnName()));
							addOrUpdateColumn(mainEntity, ColumnValueObj.getInstance(new SelectColumn(new Table(mainEntity.getTableName()), relQuery.getCustomColumnName()), value));
						}
						// An existing entity is reused only when the alias group's first column is
						// the primary key. Its value must be a Long, and a failed cast ends up as
						// a RuntimeException. Otherwise each row gets a fresh entity.
						if(i==0 && pkColumn.equals(column.getColumnName())) {
							entity = getEntity(relatedEntities.get(tableName), (Long)value);
							entity = entity == null ? new Entity(tableName,pkColumn) : entity;
						}
						// Related columns are stored under their custom name, other columns under
						// their own name, and both are tagged with the alias rather than the
						// table.
						String columnName = column.isRelColumn() ? ((RelatedColumn)column).getCustomColumnName() : column.getColumnName();
						ColumnValueObj columnValObj = ColumnValueObj.getInstance(new SelectColumn(new Table(tableAliasName),columnName),value);			
						addOrUpdateColumn(entity,columnValObj);
					}
					// Non-relation entities are always stored; relation-table entities are stored
					// only when isALTable is true.
					if(!isRelationTable || isALTable) {
						updateEntitySetMap(relatedEntities, entity);
					}
				}
			}
		}
		catch (Exception ex) {
			// Any failure, including a parse error or a failed cast, is rethrown unchecked so no
			// partial map is returned.
			throw new RuntimeException(ex);
		} finally {		
			if(rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.log(Level.INFO,e.getMessage());
				}
			}
		}
		return relatedEntities;
	}

	/**
	 * Builds a new map from table name to EntitySet from the rows of a read query, using the same
	 * grouping and merging as mergeRelatedEntitySet.
	 */
	public static HashMap<String, EntitySet> getEntitySet(ResultSetAdapter rsa, Query qry, EntitySet entitySet, ExecutionReferencer reference) throws MetaDataException {
		HashMap<String,EntitySet> entitySetMap = new HashMap<String,EntitySet>();
		String tableName = qry.getTable().getTableName();
		entitySet = entitySet == null ? new EntitySet() : entitySet;
		// A query that is not a read skips all work, and an empty map is returned.
		if(qry.isRead()) {
			SelectQuery selQry = (SelectQuery)qry;
			HashMap<String, List<SelectColumn>> columnsMap = reOrderColumnByTable(selQry.getColumns());
			HashMap<String, Table> tablesList = selQry.getTablesList();
			int columnCount = 0;
			ResultSet rs = null;

			try {
				// For the Postgres adapter the result set is taken through the superclass's getResultSet via reflection
				if(rsa instanceof PostgresResultSetAdapter) {
					Method mtd = rsa.getClass().getSuperclass().getDeclaredMethod("getResultSet");
					mtd.setAccessible(true);
					rs = (ResultSet)mtd.invoke(rsa);
				}
				else {
					rs = rsa.getResultSet();
				}
				columnCount = columnsMap.size();
				while(rs.next() ) {
					Iterator<String> tableAliasNamesList = columnsMap.keySet().iterator();
					while(tableAliasNamesList.hasNext()) {
						String tableAliasName = tableAliasNamesList.next();
						tableName = (tablesList.get(tableAliasName)).getTableName();
						String pkColumn = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
						Entity entity = new Entity(tableName,pkColumn);
						List<SelectColumn> columns = columnsMap.get(tableAliasName);
						columnCount = columns.size();
						for(int i=0; i< columnCount;i++) {
							SelectColumn column = columns.get(i);
							Object value = rs.getObject(column.getColumnIndex());
							// Unlike mergeRelatedEntitySet, the key is taken before date
							// conversion, so the raw JDBC value is looked up.
							if(i==0 && pkColumn.equals(column.getColumnName())) {
								entity = getEntity(entitySetMap.get(tableName), (Long)value);
								entity = entity == null ? new Entity(tableName, pkColumn) : entity;
							}
							String columnName = column.isRelColumn() ? ((RelatedColumn)column).getCustomColumnName(): column.getColumnName();
							String columnType = column.getColumnType();
							if(columnType !=null && value !=null) {
								if(columnType.equals("DATE")) {
									DateFormat simpleDateFormat = new SimpleDateFormat(sqlDateFormat);
									String sqlDateValue = simpleDateFormat.format(value);
									value = getDate(sqlDateValue);
								}
								else if(columnType.equals("DATETIME")) {
									DateFormat simpleDateFormat = new SimpleDateFormat(sqlDateTimeFormat);
									String sqlDateValue = simpleDateFormat.format(value);
									value = getDateTime(sqlDateValue);
								}
							}
							ColumnValueObj columnValObj = ColumnValueObj.getInstance(new SelectColumn(new Table(tableAliasName),columnName),value);
							addOrUpdateColumn(entity,columnValObj);
						}
						// The entity is put back under its table name after every alias group of
						// every row, including when it was reused.
						updateEntitySetMap(entitySetMap, entity);
					}
				}
			} 
			catch (Exception ex) {
				// Any failure is rethrown unchecked, so callers never get a partial map.
				throw new RuntimeException(ex);
			} finally {		
				if(rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						logger.log(Level.INFO,e.getMessage());
					}
				}
			}
		}
		return entitySetMap;
	}

	/**
	 * Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
	 * over. The Calendar step keeps the parsed millisecond value, which becomes a java.sql.Date.
	 */
	private static Date getDate(String dateStr) throws ParseException{
		SimpleDateFormat df = new SimpleDateFormat(sqlDateFormat);
		df.setLenient(false);
		Date theDate = df.parse(dateStr);
		Calendar cd = Calendar.getInstance();
		cd.setTime(theDate);
		return new java.sql.Date(cd.getTimeInMillis());
	}

	/**
	 * Same strict parse as getDate, but the millisecond value becomes a Timestamp, keeping hours,
	 * minutes and seconds.
	 */
	private static Timestamp getDateTime(String dateStr) throws ParseException{
		SimpleDateFormat df = new SimpleDateFormat(sqlDateTimeFormat);
		df.setLenient(false);
		Date theDate = df.parse(dateStr);
		Calendar cd = Calendar.getInstance();
		cd.setTime(theDate);
		return new Timestamp(cd.getTimeInMillis());
	}

	/**
	 * Folds a repeated column into a list of distinct values. If the existing value is 5 and the
	 * new one is 7, the column becomes [5, 7]; a later 5 leaves [5, 7]. If the existing value is 5
	 * and the new one is 5, or the existing value is null, the new value simply replaces it.
	 */
	private static void addOrUpdateColumn(Entity entity, ColumnValueObj newValObj) {
		String columnName = newValObj.getColumnName();
		if(entity.hasColumn(columnName)) {
			ColumnValueObj colValObj = entity.getColumnValueObj(columnName);
			Object val = colValObj.getValue();
			List<Object> li = null;
			// An existing list is extended in place, so the old ColumnValueObj and the new one
			// share the same list instance.
			if(val instanceof List) {
				li = (List<Object>)val;
			}
			else if(val!=null && !val.equals(newValObj.getValue())) {
				li = new ArrayList<Object>();
				li.add(colValObj.getValue());
			}
			if(li != null){
				if(!li.contains(newValObj.getValue())) {
					li.add(newValObj.getValue());
				}
				newValObj.setValue(li);
			}
		}
		// Runs in every case, so the new ColumnValueObj, holding either a plain value or the
		// merged list, replaces the entity's entry.
		entity.addColumn(newValObj);
	}

	/**
	 * Returns null when there is no set for the table yet, and callers then create a new Entity.
	 */
	private static Entity getEntity(EntitySet entitySet, Long pk) {
		if(entitySet == null) {
			return null;
		}
		return entitySet.getEntity(pk);
	}
	
	private static void updateEntitySetMap(HashMap<String, EntitySet> entitySetMap, Entity entity) {
		String tableName = entity.getTableName();
		// The set is created on the first entity of a table; the put is repeated, which is
		// harmless for an existing key.
		EntitySet entitySet = entitySetMap.containsKey(tableName) ? entitySetMap.get(tableName) : new EntitySet();
		entitySet.addEntity(entity);
		entitySetMap.put(tableName, entitySet);
	}

	/**
	 * Groups columns by alias while keeping their order within each group, so [a.x, b.y, a.z]
	 * gives {a: [x, z], b: [y]}. A related column is grouped under its parent table's alias, and a
	 * name that appears again reuses the list already stored for it.
	 */
	public static HashMap<String, List<SelectColumn>> reOrderColumnByTable(List<SelectColumn> columnList) {
		HashMap<String, List<SelectColumn>> columns = new HashMap<>(); 
		List<SelectColumn> tableCol = null;
		for(int i=0; i<columnList.size(); i++) {
			SelectColumn column = columnList.get(i);
			String tableAliasName = column.isRelColumn() ? ((RelatedColumn)column).getParentTable().getAliasOrTableName() : column.getTable().getAliasOrTableName();
			if(columns.containsKey(tableAliasName)) {
				tableCol = columns.get(tableAliasName);
			}
			else {
				tableCol = new ArrayList<>();
			}
			tableCol.add(column);
			columns.put(tableAliasName, tableCol);
		}
		return columns;
	}

	/**
	 * Loads entities by primary key from the form's own runtime app, not from the live result set.
	 */
	public static EntitySet getEntitySet(ExecutionReferencer executionReference, NView referenceForm, List<Long> pks) {
		RunTimeApp runTimeApp = executionReference.getRunTimeApp();
		// When the form belongs to a different app than the current one, that app is fetched from
		// the current runtime app before the form lookup.
		if(runTimeApp.getAppID() != referenceForm.getAppID()){
			runTimeApp = runTimeApp.getApp(referenceForm.getAppID());
		}
		Long formID = referenceForm.getFormID();
		List<Entity> entityList =  runTimeApp.getForm(formID).getEntitySet().getEntity(pks);
		// The entities are copied into a new EntitySet, so adding to the returned set does not add
		// to the form's set.
		EntitySet entitySet = new EntitySet();
		entitySet.addEntities(entityList);
		return entitySet;
	}
}
