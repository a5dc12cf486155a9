/*
 * Collects the parts of one read query on a base table: select columns, criteria, joins, range,
 * sort columns with their directions, one group-by column and nested RelatedQuery sub-queries.
 * Lists are created on first add and set back to null by the remove methods, so getters may return
 * null. Adding a select column also records its table, and adding a join records the joined alias
 * for isTableInJoin.
 */
package com.zoho.deluge.query;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class SelectQuery extends QueryImpl implements Serializable{

	/**
	 * Keyed by alias or table name; the first Table seen for a key is kept.
	 */
	private HashMap<String,Table> participatingTables = new HashMap<String, Table>();
	
	private List<SelectColumn> columns = new ArrayList<SelectColumn>();
	Criteria criteria = null;
	List<Join> joins = null;
	Range range  = null;
	List<SortColumn> sortColumnsList = null;
	/**
	 * Parallel to sortColumnsList, with one direction per sort column, so both are added and
	 * cleared together.
	 */
	List<Boolean> sortOptions = null;
	private List<RelatedQuery> subQueries = null;
	private Set<String> joinTables = null;
	private boolean allRowsToBeFetched = false;
	private SelectColumn groupByColumn = null;
	private boolean oldPicklistInSort = false;
	private static final Logger LOGGER = Logger.getLogger(SelectQuery.class.getName());
	
	public SelectQuery(Table table) {
		super(table);
	}
	protected SelectQuery(){
		
	}
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}
	
	public Criteria getCriteria(){
		return criteria;
	}
	
	public void addSortColumn(SortColumn column) {
		sortColumnsList = (sortColumnsList == null) ? new ArrayList<SortColumn>():sortColumnsList;
		sortOptions = (sortOptions == null) ? new ArrayList<Boolean>():sortOptions;
		sortColumnsList.add(column);
		sortOptions.add(column.isAscending());
	}
	public void removeSortColumns() {
		sortColumnsList = null;
		sortOptions = null;
	}
	/**
	 * Only the columns are dropped; participatingTables keeps the tables they added.
	 */
	public void removeSelectColumns() {
		columns = new ArrayList<SelectColumn>();
	}
	
	public List<SortColumn> getSortColumns() {
		return sortColumnsList;
	}
	
	/**
	 * Each entry is alias.column, so alias "t1" and column "Name" give "t1.Name". Returns null
	 * when no sort is set.
	 */
	public String[] getSortColumnsString() {
		if(sortColumnsList != null && !sortColumnsList.isEmpty()) {
			String[] sortColumns = new String[sortColumnsList.size()];
			for(int ind = 0; ind < sortColumnsList.size(); ind++) {
				SortColumn sortColumn = sortColumnsList.get(ind);
				sortColumns[ind] = sortColumn.getTableAlias()+"."+sortColumn.getColumnName();
			}
			return sortColumns;
		}
		return null;
	}
	
	public boolean[] getSortOptions() {
		if(sortOptions != null && !sortOptions.isEmpty()) {
			boolean[] sortOrders = new boolean[sortOptions.size()];
			for(int ind = 0; ind < sortOptions.size(); ind++) {
				sortOrders[ind] = sortOptions.get(ind);
			}
			return sortOrders;
		}
		return null;
	}
	
	/**
	 * A column equal to one already present (same table alias or name and column name) is skipped.
	 * Otherwise it gets its 1-based position, so the first column gets 1 and the third gets 3.
	 */
	public void addSelectColumn(SelectColumn column) {
		if(!columns.contains(column)) {
			columns.add(column);
			column.setColumnIndex(columns.size());
			if(column.getTable() != null) {
				addParticipatingTables(column.getTable());
			}
		}
	}

	/**
	 * Replaces the list as given, without reassigning column indexes or updating participating
	 * tables.
	 */
	public void removeAndAddColumns(List<SelectColumn> columns) {
		this.columns = new ArrayList<>();
		this.columns.addAll(columns);
	}
	
	/**
	 * Returns a one-element array with the table and column each quoted in backticks, or null when
	 * no group-by is set.
	 */
	public String[] getGroupByColumn() {
		if(groupByColumn != null) {
			String[] columns = new String[1];
			columns[0] = "`"+groupByColumn.getTableName()+"`.`"+groupByColumn.getColumnName()+"`";
			return columns;
		}
		return null;
	}
	public void addGroupByColumn(SelectColumn column) {
		groupByColumn = column;
	}
	
	public void removeGroupByColumn() {
		groupByColumn = null;
	}
	
	public boolean hasOldPicklistInSort() {
		return oldPicklistInSort;
	}
	public void setOldPicklistInSort(boolean oldPicklistInSort) {
		this.oldPicklistInSort = oldPicklistInSort;
	}
	public List<SelectColumn> getColumns() {
		return columns;
	}

	@Override
	public boolean isRead() {
		return Boolean.TRUE;
	}
	public Range getRange() {
		return range;
	}
	public void setRange(Range range) {
		this.range = range;
	}
	
	/**
	 * Records the join's referenced alias so isTableInJoin can answer without scanning the join
	 * list.
	 */
	public void addJoin(Join join) {
		joins = (joins == null) ? new ArrayList<Join>():joins;
		joinTables = joinTables == null ? new HashSet<String>():joinTables;
		joins.add(join);
		joinTables.add(join.getReferencedTableAlias());
	}
	public List<Join> getJoins() {
		return joins;
	}
	public void removeJoins() {
		joins = null;
		joinTables = null;
	}

	public void addParticipatingTables(Table table){
		if(!participatingTables.containsKey(table.getAliasOrTableName())){
			participatingTables.put(table.getAliasOrTableName(), table);
		}
	}
	
	public HashMap<String, Table> getTablesList(){
		return participatingTables;
	}
	
	/**
	 * Matches only referenced aliases of joins added since the last removeJoins.
	 */
	public boolean isTableInJoin(String tableName) {
		if(joinTables != null && joinTables.contains(tableName)) {
			return true;
		}
		return false;
	}
	
	public void removeRange() {
		setRange(null);
	}
	
	public void removeCriteria(){
		setCriteria(null);
	}
	@Override
	public String toString(){
		return "SelectQuery : "+getTable() + participatingTables.toString()+" columns :"+columns;
	}
	public List<RelatedQuery> getSubQueries() {
		return subQueries;
	}
	public void addSubQueries(RelatedQuery subQuery) {
		if(subQueries == null) {
			subQueries = new ArrayList<RelatedQuery>();
		}
		subQueries.add(subQuery);
	}
	
	public void markAllRowsToFetched() {
		allRowsToBeFetched = true;
	}
	
	public boolean shouldAllRowsBeFetched() {
		return allRowsToBeFetched;
	}
}
