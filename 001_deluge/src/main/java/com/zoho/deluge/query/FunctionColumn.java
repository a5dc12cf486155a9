/*
 * A selected column computed by a named function over a table, with an optional column argument.
 */
package com.zoho.deluge.query;

import java.io.Serializable;

public class FunctionColumn extends SelectColumn implements Serializable{

	String functionName = null;
	
	public FunctionColumn(String functionName, Table table) {
		this(functionName, table, null);
	}
	
	protected FunctionColumn() {
		
	}
	
	public FunctionColumn(String functionName, Table table, String columnName) {
		super(table, columnName);
		this.functionName = functionName;
		// Sets the inherited isFunctionColumn flag so this column is treated as a function column.
		isFunctionColumn = true;
	}

	public String getFunctionName() {
		return this.functionName;
	}
 
}
