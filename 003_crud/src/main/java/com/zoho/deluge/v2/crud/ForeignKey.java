/*
 * Describes one foreign-key link from a column of the owning table to a column of another table,
 * holding the referenced table as its TableMetadata object rather than by name. The name is read
 * from that object each time it is needed, so a rename through setTableName shows up in the SQL
 * clause, toString and the name-based check.
 */
package com.zoho.deluge.v2.crud;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class ForeignKey {
    private String columnName; // The column in this table
    private TableMetadata referencedTable; // The table being referenced
    private String referencedColumnName; // The column in the referenced table

    public ForeignKey(String columnName, TableMetadata referencedTable, String referencedColumnName) {
        this.columnName = columnName;
        this.referencedTable = referencedTable;
        this.referencedColumnName = referencedColumnName;
    }

    // Getters and setters
    public String getColumnName() { return columnName; }
    public void setColumnName(String columnName) { this.columnName = columnName; }

    public TableMetadata getReferencedTable() { return referencedTable; }
    public void setReferencedTable(TableMetadata referencedTable) { this.referencedTable = referencedTable; }

    public String getReferencedTableName() { return referencedTable.getTableName(); }
    public String getReferencedColumnName() { return referencedColumnName; }
    public void setReferencedColumnName(String referencedColumnName) {
        this.referencedColumnName = referencedColumnName;
    }

    /**
     * For column user_id referencing column id of table Users this yields FOREIGN KEY (user_id)
     * REFERENCES Users(id); names are inserted as they are, with no quoting.
     */
    public String toSQLConstraint() {
        return String.format("FOREIGN KEY (%s) REFERENCES %s(%s)",
                columnName, referencedTable.getTableName(), referencedColumnName);
    }

    public boolean referencesTable(String tableName) {
        return referencedTable.getTableName().equals(tableName);
    }

    /**
     * TableMetadata does not override equals, so this holds only for the very same metadata
     * instance, not for another object with the same table name.
     */
    public boolean referencesTable(TableMetadata table) {
        return referencedTable.equals(table);
    }

    @Override
    public String toString() {
        return "ForeignKey{" +
                "columnName='" + columnName + '\'' +
                ", referencedTableName='" + referencedTable.getTableName() + '\'' +
                ", referencedColumnName='" + referencedColumnName + '\'' +
                '}';
    }

    /**
     * Keys are equal when all three fields match, the referenced table again by identity, and
     * hashCode combines the same three fields so the two agree. The setters change these fields,
     * so a key must not be changed while it is stored in a hash-based set or map.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ForeignKey that = (ForeignKey) o;

        if (!columnName.equals(that.columnName)) return false;
        if (!referencedTable.equals(that.referencedTable)) return false;
        return referencedColumnName.equals(that.referencedColumnName);
    }

    @Override
    public int hashCode() {
        int result = columnName.hashCode();
        result = 31 * result + referencedTable.hashCode();
        result = 31 * result + referencedColumnName.hashCode();
        return result;
    }
}
