/*
 * Describes an insert into one table, collecting column values one at a time.
 */
package com.zoho.deluge.query;

import java.io.Serializable;
import java.util.HashMap;

public class InsertQuery extends QueryImpl implements Serializable{
	
	/**
	 * Created on the first addColumn, so getColumns returns null before then. Being transient, it
	 * is also null after Java deserialization.
	 */
	private transient HashMap<com.adventnet.ds.query.Column, Object> columns = null;
	
	protected InsertQuery() {
		
	}
	public InsertQuery(Table table) {
		super(table);
	}
	
	public void addColumn(String columnName, Object value) {
		columns = columns == null ? new HashMap<>() : columns;
		com.adventnet.ds.query.Column col = constructColumn(columnName); 
		columns.put(col, value);
	}
	
	public HashMap<com.adventnet.ds.query.Column, Object> getColumns() {
		return columns;
	}
	@Override
	public boolean isInsert() {
		return true;
	}

}
