package com.zoho.deluge.query;

import java.io.Serializable;

/**
 * A table taking part in a query, under an optional alias. Columns name their table by the alias
 * when one is given.
 */
public class Table implements Serializable {

	String tableName = null;
	String tableAlias = null;

	public Table(String tableName) {
		this.tableName = tableName;
	}

	public Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias;
	}

	public String getTableName() {
		return tableName;
	}

	public String getAliasOrTableName() {
		return tableAlias != null ? tableAlias : tableName;
	}
}
