/*
 * Looks up a running app's forms by ID or table name, and other apps by app ID.
 */
package com.zoho.deluge.livedata;

public interface RunTimeApp {
	public void addForm(RunTimeForm runTimeForm);
	public RunTimeForm getForm(Long formID);
	public RunTimeForm getFormFromTable(String tableName);
	public RunTimeApp getApp(Long appID);
	public Long getAppID();
}
