/*
 * Describes a delete against one table, with an optional criteria restricting the rows.
 */
package com.zoho.deluge.query;

import java.io.Serializable;

public class DeleteQuery extends QueryImpl implements Serializable{

	/**
	 * Stays null under the table-only constructor until setCriteria is called.
	 */
	com.adventnet.ds.query.Criteria criteria = null;
	protected DeleteQuery() {
		
	}
	public DeleteQuery(Table table) {
		super(table);
	}
	
	public DeleteQuery(Table table, com.adventnet.ds.query.Criteria criteria) {
		super(table);
		this.criteria = criteria;
	}
	
	@Override
	public boolean isDelete() {
		return true;
	}
	
	public void setCriteria(com.adventnet.ds.query.Criteria criteria) {
		this.criteria = criteria;
	}
	
	public com.adventnet.ds.query.Criteria getCriteria() {
		return criteria;
	}
	
}
