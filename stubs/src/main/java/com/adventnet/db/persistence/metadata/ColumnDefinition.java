// Stand-in for the database layer's ColumnDefinition: a column's name, data type name and java.sql.Types code.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable {

    private final String columnName;
    private final String dataType;
    private final int sqlType;

    public ColumnDefinition(String columnName, String dataType, int sqlType) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.sqlType = sqlType;
    }

    public String getColumnName() {
        return columnName;
    }

    /** BIGINT, INTEGER, DECIMAL, DOUBLE, BOOLEAN, CHAR, DATE, TIME, DATETIME, BLOB or the database's own name. */
    public String getDataType() {
        return dataType;
    }

    public int getSQLType() {
        return sqlType;
    }
}
