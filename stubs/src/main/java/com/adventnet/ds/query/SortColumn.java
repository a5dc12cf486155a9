// Stand-in for the query library's SortColumn: a column and its direction in ORDER BY.
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable {

    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    public String getTableAlias() {
        return column.getTableAlias();
    }

    public String getColumnName() {
        return column.getColumnName();
    }

    @Override
    public String toString() {
        return column + (ascending ? " ASC" : " DESC");
    }
}
