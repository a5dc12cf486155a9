// Stand-in for the query library's UpdateQuery: new values for the columns of the rows that match a criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {

    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    /** Column name to new value, in the order set. */
    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
