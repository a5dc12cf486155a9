/*
 * Names a column by its table and column name for the query model.
 */
package com.zoho.deluge.query;

import java.io.Serializable;

public class Column implements Serializable{

	Table table = null;
	String columnName = null;
	
	public Column(Table table, String columnName) {
		this.table = table;
		this.columnName = columnName;
	}
	
	protected Column() {
		
	}
	
	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getTableName() {
		// Delegates to the table's getAliasOrTableName; a null table throws NullPointerException.
		return table.getAliasOrTableName();
	}
	
	public Table getTable() {
		return table;
	}
	
	public boolean equals(Column col) {
		// Two columns match when the names from getTableName and the column names are both equal;
		// a null column name on this side throws.
		return (getTableName().equals(col.getTableName()) && getColumnName().equals(col.getColumnName()));
	}
	
	@Override
	public String toString()
	{
		return "Table : "+getTable().getTableName()+"\nColumnName"+getColumnName();
	}
	
}
