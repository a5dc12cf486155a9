/*
 * Base class for the connection models: each subclass supplies toJSON, and the static helpers wrap
 * the persistence layer for reading, adding, updating and deleting rows. Every helper first
 * resolves a Persistence through Constants.getPersistence, using dbName as the lookup key. It then
 * builds or changes a DataObject and hands it to that persistence. The update and delete overloads
 * that take a DataObject change it in memory first and then persist the whole object, so the
 * caller's object must come from an earlier read.
 */
package com.zoho.deluge.connections;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Model {

    public abstract JSONObject toJSON() throws JSONException;

    /**
     * Delegates with no sort column and a limit of 0, which goes straight into the query range.
     */
    public static DataObject getDataObject(String dbName, String tableName, ArrayList<Column> selectColumns, Criteria criteria, ArrayList<Join> joins) throws DataAccessException {

        return getDataObject(dbName, tableName, selectColumns, criteria, joins, null, 0);

    }

    public static DataObject getDataObject(String dbName, String tableName, ArrayList<Column> selectColumns, Criteria criteria, ArrayList<Join> joins, SortColumn sort, int limit) throws DataAccessException
    {

        Persistence per = Constants.getPersistence(dbName);

        DataObject outputDataObject = per.constructDataObject();

        SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));

        // A null or empty column list selects every column through "*".
        if (selectColumns != null && !selectColumns.isEmpty()) {

            for (Column selectColumn : selectColumns) {

                selectQuery.addSelectColumn(selectColumn);

            }

        } else {

            selectQuery.addSelectColumn(new Column(null, "*"));//No I18N

        }

        if (criteria != null) {

            selectQuery.setCriteria(criteria);

        }

        if (joins != null) {

            for (Join join : joins) {

                selectQuery.addJoin(join);

            }

        }

        if (sort != null) {

            selectQuery.addSortColumn(sort);

        }

        // The range always starts at row 0 and uses limit as given, including the 0 passed by the
        // shorter overload.
        Range range = new Range(0, limit);
        selectQuery.setRange(range);

        outputDataObject = per.get(selectQuery);

        return outputDataObject;

    }

    public static DataObject addRow(String dbName, Row row) throws DataAccessException {

        Persistence per = Constants.getPersistence(dbName);

        DataObject dataObject = per.constructDataObject();

        dataObject.addRow(row);

        return per.add(dataObject);

    }

    /**
     * Marks the row as updated inside the caller's DataObject, then persists that whole object and
     * returns the persistence result.
     */
    public static DataObject updateRow(String dbName, Row row, DataObject dataObject) throws DataAccessException {

        Persistence per = Constants.getPersistence(dbName);
        dataObject.updateRow(row);
        return per.update(dataObject);

    }

    public static DataObject updateDataObject(String dbName, DataObject dataObject) throws DataAccessException {

        Persistence per = Constants.getPersistence(dbName);
        return per.update(dataObject);

    }

    /**
     * Deletes by criteria directly in the store, with no DataObject involved.
     */
    public static void deleteRow(String dbName, Criteria criteria) throws DataAccessException {

        Persistence per = Constants.getPersistence(dbName);

        per.delete(criteria);

    }

    /**
     * Removes the row from the caller's DataObject. The deletion reaches the store only through
     * the update that follows.
     */
    public static void deleteRow(String dbName, DataObject dataObject, Row row) throws DataAccessException {

        Persistence per = Constants.getPersistence(dbName);
        dataObject.deleteRow(row);
        per.update(dataObject);

    }
    
    public static void deleteRows(String dbName, String tableName, Criteria criteria, DataObject dataObject) throws DataAccessException {

        Persistence per = Constants.getPersistence(dbName);
        dataObject.deleteRows(tableName, criteria);
        per.update(dataObject);

    }

}
