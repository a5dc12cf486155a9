/*
 * Gives one form's table name, ID, entity set and current entity.
 */
package com.zoho.deluge.livedata;

public interface RunTimeForm {
	public String getTableName();
	public EntitySet getEntitySet();
	public Entity getCurrentEntity();
	public Long getFormID();
}
