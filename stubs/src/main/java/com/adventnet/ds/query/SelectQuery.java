// Stand-in for the query library's SelectQuery: a read of a table's columns with joins, criteria, sort and range.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    /** The base table, first in the FROM part. */
    Table getTable();

    void addSelectColumn(Column column);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();
}
