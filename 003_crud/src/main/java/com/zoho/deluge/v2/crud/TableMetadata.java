/*
 * Keeps one table's schema in memory: its columns and its foreign keys, each in a HashMap keyed by
 * column name, plus the primary-key column. It exposes the table name as the module name the
 * engine works with. getColumn throws DelugeException for an unknown name, so callers test with
 * hasColumn first when absence is allowed.
 */
package com.zoho.deluge.v2.crud;

import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.object.CustomModuleMeta;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class TableMetadata implements CustomModuleMeta {
    private String tableName;
    private Map<String, TableColumn> columns;
    private Map<String, ForeignKey> foreignKeys;
    /**
     * Stays null until a column flagged as primary key is added; when several are added, the last
     * one wins.
     */
    private TableColumn primaryKeyColumn;

    public TableMetadata(String tableName) {
        this.tableName = tableName;
        this.columns = new HashMap<>();
        this.foreignKeys = new HashMap<>();
    }

    // Getters and setters
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }

    /**
     * A column with the same name replaces the one added before it.
     */
    public void addColumn(TableColumn column) {
        if(column.isPrimaryKey()) {
            primaryKeyColumn = column;
        }
        this.columns.put(column.getColumnName(), column);
    }

    /**
     * Keyed by the local column, so a second foreign key on the same column replaces the first.
     */
    public void addForeignKey(ForeignKey foreignKey) {
        this.foreignKeys.put(foreignKey.getColumnName(), foreignKey);
    }

    public TableColumn getColumn(String columnName) {
        if(columns.containsKey(columnName)) {
            return columns.get(columnName);
        }
        throw new DelugeException("Fields " + columnName + " not found");
    }
    
    public boolean hasColumn(String columnName) {
        return columns.containsKey(columnName);
    }

    @Override
    public String toString() {
        return "TableMetadata{" +
                "tableName='" + tableName + '\'' +
                ", columns=" + columns.size() +
                ", foreignKeys=" + foreignKeys.size() +
                '}';
    }

    @Override
    public String getModuleName() {
        return tableName;
    }

    /**
     * Only the first path element is used; any further elements are ignored.
     */
    public Class<? extends DelugeObject> getReturnType(String[] variablePath) {
        if(!columns.containsKey(variablePath[0])) {
            throw new DelugeException("Field " + variablePath[0] + " does not exist in module" + tableName);
        }
        return columns.get(variablePath[0]).getDataType();
    }

    /**
     * Returns the map's live values view in no defined order, so columns added later also appear
     * in it.
     */
    public Collection<TableColumn> getAllColumns() {
        return this.columns.values();
    }

    public TableColumn getPrimaryKeyColumn() {
        return primaryKeyColumn;
    }
}
