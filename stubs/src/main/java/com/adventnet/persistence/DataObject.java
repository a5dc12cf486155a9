// Stand-in for the persistence library's DataObject: rows grouped by table, with the changes made to them.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.Iterator;

public interface DataObject {

    boolean containsTable(String tableName) throws DataAccessException;

    /** The rows of the table, in the order added; empty when it has none. */
    Iterator<Row> getRows(String tableName) throws DataAccessException;

    /** The rows of tableName that join to row through join, in either direction. */
    Iterator<Row> getRows(String tableName, Row row, Join join) throws DataAccessException;

    /** The first row of the table, or null. */
    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Row row, Join join) throws DataAccessException;

    /** The first row of the table; throws when it has none. */
    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    /** Adds a new row, to be inserted when the object is persisted. */
    void addRow(Row row) throws DataAccessException;

    /** Marks a row as changed, to be updated when the object is persisted. */
    void updateRow(Row row) throws DataAccessException;

    /** Removes a row, to be deleted when the object is persisted. */
    void deleteRow(Row row) throws DataAccessException;

    /** Removes every row of the table that matches criteria. */
    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;
}
