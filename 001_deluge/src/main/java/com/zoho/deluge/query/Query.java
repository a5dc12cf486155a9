/*
 * Exposes a statement's table, service ID, and whether it reads, updates, inserts or deletes.
 */
package com.zoho.deluge.query;

public interface Query {

	public Table getTable();
	public Long getServiceID();
	
	public boolean isRead();
	public boolean isUpdate();
	public boolean isInsert();
	public boolean isDelete();
}
