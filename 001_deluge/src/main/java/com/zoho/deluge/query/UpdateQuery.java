package com.zoho.deluge.query;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Update Query object for Update changes for a table.
 * You can update Rows in a table using this Update Query.
 */


public class UpdateQuery extends QueryImpl implements Serializable{

	/**
	 * Transient, so it is not serialized; after deserialization it is null until addColumn runs,
	 * and getColumns, getValue and setValue throw NullPointerException.
	 */
	transient Map<com.adventnet.ds.query.Column, Object> columns = null; 
	com.adventnet.ds.query.Criteria criteria = null;
	
	protected UpdateQuery(){}
	
	/**
	 * Creates an instance for the UpdateQuery for the specified table
	 * @param table Table object
	 */
	
	public UpdateQuery(Table table) {
		super(table);
	}

	public com.adventnet.ds.query.Criteria getCriteria() {
		return criteria;
	}

	/**
	 * The Specified column to be updated along its value
	 * @param columnName the column Name to be updated
	 * @param value the new value for the column
	 * @see com/adventnet/ds/query/Column for Column
	 */
	
	public void addColumn( String columnName, Object value)  {
		// The map is created on first use; adding a column equal to one already present replaces
		// its value.
		columns = (columns == null) ? new HashMap<com.adventnet.ds.query.Column, Object>() : columns;
		com.adventnet.ds.query.Column column = constructColumn( columnName);
		columns.put(column, value);
	}
	
	/**
	 * returns an Iterator of columns associated with this update query
	 * @return Iterator of columns
	 */
	
	public Iterator<com.adventnet.ds.query.Column> getColumns() {
		return (columns.keySet()).iterator();
	}
	
	/**
	 * returns the set value of the column associated with this update query
	 * @param col the column object, should be unique
	 * @return value of the column
	 */
	
	public Object getValue(com.adventnet.ds.query.Column col) {
		return (columns.get(col));
	}
	
	public void setValue(Object val) {
		// Replaces the value of whichever column the HashMap iterates first, so with several
		// columns the one changed follows hash order; an empty map throws NoSuchElementException.
		com.adventnet.ds.query.Column col = columns.keySet().iterator().next();
		columns.put(col, val);
	}
	
	/**
	 * Gets the Columns to be updated in this update query 
	 */
	
	public Map<com.adventnet.ds.query.Column, Object> getUpdateColumnsMap() {
		return columns;
	}
	
	/**
	 * returns true for Update Query
	 */
	
	@Override
	public boolean isUpdate() {
		return true;
	}
	
	/**
	 * Sets the criteria that the rows to be updated must satisfy
	 * 
	 * @see com/adventnet/ds/query/Criteria for Criteria
	 */
	
	public void setCriteria(com.adventnet.ds.query.Criteria criteria) {
		this.criteria = criteria;
	}
}
