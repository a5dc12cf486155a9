/*
 * Names one column to read by table and column name, with an optional type, and remembers its
 * position once added to a SelectQuery. Equality and hashing use only the table alias (or name)
 * and the column name, which is what lets SelectQuery drop duplicates.
 */
package com.zoho.deluge.query;

import java.io.Serializable;
import java.util.Objects;

public class SelectColumn  implements Serializable{
	Table table = null;
	String columnName = null;
	String columnType = null;
	boolean isFunctionColumn = false;
	/**
	 * Stays -1 until SelectQuery.addSelectColumn sets a 1-based position.
	 */
	int columnIndex = -1;
	
	protected SelectColumn(){}
	
	public SelectColumn(Table table , String columnName){
		this.table = table;
		this.columnName = columnName;
	}
	
	public SelectColumn(Table table , String columnName,String columnType){
		this(table,columnName);
		this.columnType = columnType;
	}


	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	public boolean isFunctionCol() {
		return isFunctionColumn;
	}
	/**
	 * RelatedColumn answers true.
	 */
	public boolean isRelColumn() {
		return false;
	}
	public String getTableName() {
		return table.getAliasOrTableName();
	}
	
	public Table getTable() {
		return table;
	}
	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}
	public int getColumnIndex() {
		return columnIndex;
	}
	/**
	 * Compares the exact runtime class, so a subclass instance never equals a plain SelectColumn
	 * even with the same table and column. The column type is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SelectColumn that = (SelectColumn) obj;
        return Objects.equals(getTableName(), that.getTableName()) &&
                Objects.equals(getColumnName(), that.getColumnName());
	}

	@Override
	public int hashCode() {
        return Objects.hash(getTableName(), columnName);
	}
	
	@Override
	public String toString() {
		return "Table : "+getTable().getTableName()+"\nColumnName"+getColumnName();
	}
	public String getColumnType() {
		return columnType;
	}
}
