// Stand-in for the query library's UpdateQueryImpl: holds an update's table, new column values and criteria.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery, Serializable {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public Map<String, Object> getUpdateColumns() {
        return Collections.unmodifiableMap(updateColumns);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public String toString() {
        return "UpdateQuery[" + tableName + ", set=" + updateColumns + ", criteria=" + criteria + "]";
    }
}
