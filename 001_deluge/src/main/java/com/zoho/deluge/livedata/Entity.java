/*
 * One record: its table, the name of its key column, the key value, and a map from column name to
 * ColumnValueObj. Adding or updating the key column also sets pk. The column map is created on the
 * first add, so getColumns, getValue and mergeEntity need at least one column added first.
 */
package com.zoho.deluge.livedata;

import com.zoho.deluge.query.SelectColumn;
import com.zoho.deluge.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Entity 
{
	String tableName = null;
	String pkColumn = null;
	Long pk = -1L;
	Map<String, ColumnValueObj> columns = null;
	
	public Entity(String tableName, String pkColumn )
	{
		this.tableName = tableName;
		this.pkColumn = pkColumn;
	}
	public Entity(String tableName )
	{
		this.tableName = tableName;
		// Derived key column: a table named orders gives t_orders_pk.
		this.pkColumn = "t_"+tableName+"_pk";
	}
	
	public void addColumn( ColumnValueObj colValObj )
	{
		SelectColumn column = colValObj.getColumn();
		columns = columns == null ? new HashMap<String, ColumnValueObj>() : columns;
		if( pkColumn != null &&  pkColumn.equals(column.getColumnName()) )
		{
			// Only a Long key is taken; an Integer 5 or a string "5" sets pk to -1.
			if( colValObj.getValue() instanceof Long )
				pk = (Long) colValObj.getValue();
			else
				pk = new Long(-1) ;
		}
		columns.put(column.getColumnName(), colValObj);
	}
	
	public void addOrUpdateColumn( String columnName, Object value)
	{
	    // Parses the text form, so "42" and 42 both give pk 42. Needs a non-null pkColumn and
	    // value.
	    if(pkColumn.equals(columnName)){
	    	pk = Long.valueOf(value.toString());
	    }
	    columns = columns == null ? new HashMap<String, ColumnValueObj>() : columns;
	    ColumnValueObj colValObj = null;
	    // An existing ColumnValueObj is reused, so its column stays; only a new name builds one
	    // through Util.convertToColumnValObj.
	    if( columns.containsKey(columnName))
	    {
	    	colValObj = columns.get(columnName);
	    }
	    else
	    {
	    	colValObj = Util.convertToColumnValObj(tableName, columnName, value);
	    }
        colValObj.setValue(value);
        columns.put(columnName, colValObj);
	}
	
	public Iterator<ColumnValueObj> getColumns() {
		return columns.values().iterator();
	}
	public Object getValue( String columnName ) {
		return columns.get(columnName).getValue();
	}
	public String getTableName() {
		return tableName;
	}
	public Long getPK(){
		return pk;
	}
	
	public void setPK(Long pk){
		this.pk = pk;
	}
	public Object getRecordLinkID(){
		return hasColumn("RECORD_LINK_ID") ? this.getValue("RECORD_LINK_ID") : null;
	}
    public boolean hasColumn( String columnName )
    {
    	return columns != null && columns.containsKey( columnName );
    }
    public ColumnValueObj getColumnValueObj( String columnName ){
    	if( hasColumn( columnName ))
    		return columns.get( columnName );
    	return null;
    }
    
    public String toString(){
    	return tableName + columns;
    }
	public Map<String, ColumnValueObj> getEntityElements()
	{
		return columns;
	}
	
	/**
	 * Columns of newEntity replace same-named ones here. pk is not changed, even if the key column
	 * is among them.
	 */
	public void mergeEntity(Entity newEntity ){
		columns.putAll(newEntity.getEntityElements());
	}
}
