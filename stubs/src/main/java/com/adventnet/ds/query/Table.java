// Stand-in for the query library's Table: a table name with an optional alias.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Objects;

public class Table implements Serializable {

    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public String getTableName() {
        return tableName;
    }

    /** The alias, or the table name when no alias was given. */
    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Table)) {
            return false;
        }
        Table other = (Table) o;
        return Objects.equals(tableName, other.tableName) && Objects.equals(tableAlias, other.tableAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, tableAlias);
    }

    @Override
    public String toString() {
        return tableAlias == null || tableAlias.equals(tableName) ? tableName : tableName + " " + tableAlias;
    }
}
