// Stand-in for the persistence library's Row: one row of a table, column values by name (names match ignoring case).
package com.adventnet.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Row implements Serializable {

    private final String tableName;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> columns = new ArrayList<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /** Null when the column holds null or was never set. */
    public Object get(String columnName) {
        return values.get(columnName);
    }

    public void set(String columnName, Object value) {
        if (!values.containsKey(columnName)) {
            columns.add(columnName);
        }
        values.put(columnName, value);
    }

    /** The names of the columns set, in the order they were first set. */
    public List<String> getColumns() {
        return new ArrayList<>(columns);
    }

    public boolean hasColumn(String columnName) {
        return values.containsKey(columnName);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(tableName).append('{');
        for (int i = 0; i < columns.size(); i++) {
            text.append(i == 0 ? "" : ", ").append(columns.get(i)).append('=').append(values.get(columns.get(i)));
        }
        return text.append('}').toString();
    }
}
