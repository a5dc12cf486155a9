/*
 * Holds the key and value of the current collection element for a statement; when that statement
 * is a LoopingStatement, each new value is also pushed into it.
 */
package com.zoho.deluge.livedata;

import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.LoopingStatement;

import java.io.Serializable;

public class CollectionHolder implements DynamicValue,Serializable{
	private DelugeStatement parentStatement = null;
	private Object value = null;
	private Object key = null;
	private CollectionHolder( DelugeStatement parentStmt) {
		this.parentStatement = parentStmt;
	}
	public static CollectionHolder getInstance( DelugeStatement parentStmt){
		return new CollectionHolder(parentStmt);
	}
	public void setKey(Object key) {
		this.key = key;
	}
	public Object getKey() {
		return key;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
		if( parentStatement instanceof LoopingStatement)
			((LoopingStatement)parentStatement).setValue(value);
	}
	
	/**
	 * The key is stored before the value, so the holder already has the matching key when setValue
	 * passes the value to the loop statement.
	 */
	public void updateKeyValue(Object keyValue, Object valueOfKey){
		setKey(keyValue);
		setValue(valueOfKey);
	}
}
