/*
 * Holds a child SelectQuery together with what is needed to tie its rows back to a parent query:
 * the relation table, a criteria value column, an update column, and flags for group, multi-select
 * and multi-file fields. Shorter constructors chain to the nine-argument one with the missing
 * flags set to false. Like SelectQuery, it reports itself as a read.
 */
package com.zoho.deluge.query;

import java.io.Serializable;

public class RelatedQuery extends QueryImpl implements Serializable{

	String customColumnName = null;
	SelectQuery query = null;
	String relationTable = null;
	/**
	 * addJoin builds this in every branch on the parent form's primary key name.
	 */
	Column criteriaValColumn = null;
	/**
	 * For lookups addJoin passes refPk here, and for group fields the group table key.
	 */
	String updateValColumn = null;
	boolean groupFieldInd = false;
	boolean multiSelectField = false;
	boolean multiFileField = false;
	
	protected RelatedQuery(){}
	public RelatedQuery(Table table,String customColummName,SelectQuery qry,String relationTable,Column criteriaValColumn ,String updateValColumn ){
		this(table,customColummName,qry,relationTable,criteriaValColumn,updateValColumn,false,false);
	}
	
	public RelatedQuery(Table table,String customColummName,SelectQuery qry,String relationTable,Column criteriaValColumn ,String updateValColumn,boolean groupField){
		this(table,customColummName,qry,relationTable,criteriaValColumn,updateValColumn,groupField,false);
	}
	
	public RelatedQuery(Table table,String customColummName,SelectQuery qry,String relationTable,Column criteriaValColumn ,String updateValColumn ,boolean groupField,boolean multiSelectField){
		this(table,customColummName,qry,relationTable,criteriaValColumn,updateValColumn,groupField,multiSelectField,false);
	}
	
	/**
	 * Only this constructor assigns fields; the base table goes to QueryImpl.
	 */
	public RelatedQuery(Table table,String customColummName,SelectQuery qry,String relationTable,Column criteriaValColumn ,String updateValColumn ,boolean groupField,boolean multiSelectField,boolean multiFileField){
		super(table);
		customColumnName = customColummName;
		query = qry;
		this.relationTable = relationTable;
		this.criteriaValColumn = criteriaValColumn;
		this.updateValColumn = updateValColumn;
		this.groupFieldInd  = groupField;
		this.multiSelectField = multiSelectField;
		this.multiFileField = multiFileField;

	}
	
	public boolean isMultiSelectField() {
		return multiSelectField;
	}
	
	public boolean isGroupField()
	{
		return groupFieldInd;
	}
	
	/**
	 * Returns the same value as isGroupField, since both read groupFieldInd.
	 */
	public boolean getGroupFieldInd()
	{
		return groupFieldInd;
	}
	
	public boolean isMultiFileField() {
		return multiFileField;
	}

	@Override
	public boolean isRead() {
		return Boolean.TRUE;
	}
	public String getCustomColumnName() {
		return customColumnName;
	}
	public void setCustomColumnName(String customColumnName) {
		this.customColumnName = customColumnName;
	}
	public SelectQuery getQuery() {
		return query;
	}
	public void setQuery(SelectQuery qry) {
		this.query = qry;
	}
	public Column getCriteriaValColumn() {
		return criteriaValColumn;
	}
	public void setCriteriaValColumn(Column criteriaValColumn) {
		this.criteriaValColumn = criteriaValColumn;
	}
	public String getUpdateValColumn() {
		return updateValColumn;
	}
	public void setUpdateValColumn(String updateValColumn) {
		this.updateValColumn = updateValColumn;
	}
	public String getRelationTable() {
		return relationTable;
	}
	public void setRelationTable(String relationTable) {
		this.relationTable = relationTable;
	}	
}
