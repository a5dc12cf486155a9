/*
 * Pairs a selected column with its value; Entity stores these keyed by column name.
 */
package com.zoho.deluge.livedata;

import com.zoho.deluge.query.SelectColumn;

public class ColumnValueObj {
	SelectColumn column = null;
	Object value = null;
	public static ColumnValueObj getInstance(SelectColumn column, Object value){
		return new ColumnValueObj(column, value);
	}
	ColumnValueObj(SelectColumn column, Object value){
		this.column = column;
		this.value = value;
	}
	public SelectColumn getColumn() {
		return column;
	}

	public void setColumn(SelectColumn column) {
		this.column = column;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	
	/**
	 * Needs a non-null column.
	 */
	public String getColumnName(){
		return this.column.getColumnName();
	}
	
	/**
	 * Returns null, not the text "null", when there is no value; a value of 5 gives "5".
	 */
	public String toString(){
		String valStr = null;
		if(getValue() != null)
			valStr = getValue()+"";
		return valStr;
	}
}
