// Stand-in for the query library's UpdateQueryImpl: holds an update's table, new column values and criteria.
package com.adventnet.ds.query;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl extends AbstractQuery<String> implements UpdateQuery {

    private final Map<String, Object> updateColumns = new LinkedHashMap<>();

    public UpdateQueryImpl(String tableName) {
        super(tableName);
    }

    @Override
    public String getTableName() {
        return table;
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
    public String toString() {
        return "UpdateQuery[" + table + ", set=" + updateColumns + ", criteria=" + getCriteria() + "]";
    }
}
