// Stand-in for the query library's SelectQueryImpl: holds a select's table, columns, joins, criteria, sort and range.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectQueryImpl extends AbstractQuery<Table> implements SelectQuery {

    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Range range;

    public SelectQueryImpl(Table table) {
        super(table);
    }

    @Override
    public Table getTable() {
        return table;
    }

    @Override
    public void addSelectColumn(Column column) {
        if (!selectColumns.contains(column)) {
            selectColumns.add(column);
        }
    }

    @Override
    public List<Column> getSelectColumns() {
        return Collections.unmodifiableList(selectColumns);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return Collections.unmodifiableList(joins);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return Collections.unmodifiableList(sortColumns);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public String toString() {
        return "SelectQuery[" + table + ", columns=" + selectColumns + ", joins=" + joins + ", criteria=" + getCriteria()
                + ", sort=" + sortColumns + ", range=" + range + "]";
    }
}
