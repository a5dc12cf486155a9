// Stand-in for the database layer's TableDefinition: a table's columns and primary key (column names match ignoring case).
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition implements Serializable {

    private final String tableName;
    private final Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
    private final PrimaryKeyDefinition primaryKey;

    public TableDefinition(String tableName, List<ColumnDefinition> columns, PrimaryKeyDefinition primaryKey) {
        this.tableName = tableName;
        for (ColumnDefinition column : columns) {
            this.columns.put(column.getColumnName().toLowerCase(), column);
        }
        this.primaryKey = primaryKey;
    }

    public String getTableName() {
        return tableName;
    }

    /** The primary key; its column list is empty when the table has none. */
    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    /** Null for a column the table does not have. */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        return columnName == null ? null : columns.get(columnName.toLowerCase());
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition column : columns.values()) {
            names.add(column.getColumnName());
        }
        return names;
    }

    /** The column's data type name, or null for a column the table does not have. */
    public String getColumnType(String columnName) {
        ColumnDefinition column = getColumnDefinitionByName(columnName);
        return column == null ? null : column.getDataType();
    }

    /** The column's java.sql.Types code, or Types.OTHER for a column the table does not have. */
    public int getSQLType(String columnName) {
        ColumnDefinition column = getColumnDefinitionByName(columnName);
        return column == null ? java.sql.Types.OTHER : column.getSQLType();
    }
}
