// Stand-in for the query library's Column: a column of a table (by alias) with its data type.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

public class Column implements Serializable {

    private final String tableAlias;
    private final String columnName;
    private String dataType;
    private int type = Types.OTHER;

    /** tableAlias may be null, and columnName may be "*" for every column. */
    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The data type name, such as BIGINT, CHAR or DATETIME; null until set. */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The java.sql.Types code. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Column)) {
            return false;
        }
        Column other = (Column) o;
        return Objects.equals(tableAlias, other.tableAlias) && Objects.equals(columnName, other.columnName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias, columnName);
    }

    @Override
    public String toString() {
        return tableAlias == null ? columnName : tableAlias + "." + columnName;
    }
}
