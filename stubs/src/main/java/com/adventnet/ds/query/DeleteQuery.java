// Stand-in for the query library's DeleteQuery: removes the rows of a table that match a criteria, up to a limit.
package com.adventnet.ds.query;

public interface DeleteQuery {

    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    /** At most this many rows are removed; 0 or less means no limit. */
    void setLimit(int limit);

    int getLimit();
}
