/*
 * Base query bound to one table, where every is* check returns false and getServiceID returns
 * null. Subclasses override the check matching their kind.
 */
package com.zoho.deluge.query;

import java.io.Serializable;

public class QueryImpl implements Query,Serializable
{
	Table table=null;
	
	protected QueryImpl()
	{
		
	}
	
	public QueryImpl(Table table)
	{
		this.table=table;
	}
	
	@Override
	public Table getTable()
	{
		return this.table;
	}
	
	/**
	 * No query here names a service of its own.
	 */
	@Override
	public Long getServiceID()
	{
		return null;
	}
	
	public String getTableName()
	{
		// Requires a table, set through the constructor or setTable, or this throws
		// NullPointerException.
		return this.getTable().getTableName();
	}
	
	@Override
	public boolean isRead()
	{
		return false;
	}
	
	@Override
	public boolean isUpdate()
	{
		return false;
	}
	
	@Override
	public boolean isInsert()
	{
		return false;
	}
	
	@Override
	public boolean isDelete()
	{
		return false;
	}
	
	protected com.adventnet.ds.query.Column constructColumn(String columnName )
	{
		 // Columns are qualified with this query's table name.
		 return new com.adventnet.ds.query.Column(getTableName(),columnName);
	}
	
	public void setTable(Table table) 
	{
		this.table=table;
	}	
}
