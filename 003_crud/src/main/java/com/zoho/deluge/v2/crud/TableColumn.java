package com.zoho.deluge.v2.crud;

import com.zoho.deluge.v2.core.object.util.DelugeObject;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * One column of a TableMetadata: its name, the Deluge type of its values, whether it is the
 * primary key, whether it takes null, and the value used when an insert gives none (null for no
 * default).
 */
@DefaultQualifier(NonNull.class)
public class TableColumn {
    private final String columnName;
    private final Class<? extends DelugeObject> dataType;
    private final boolean primaryKey;
    private final boolean nullable;
    private final @Nullable Object defaultValue;

    public TableColumn(String columnName, Class<? extends DelugeObject> dataType, boolean primaryKey,
            boolean nullable, @Nullable Object defaultValue) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.primaryKey = primaryKey;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    public String getColumnName() { return columnName; }

    public Class<? extends DelugeObject> getDataType() { return dataType; }

    public boolean isPrimaryKey() { return primaryKey; }

    public boolean isNullable() { return nullable; }

    public @Nullable Object getDefaultValue() { return defaultValue; }

    @Override
    public String toString() {
        return "TableColumn{" +
                "columnName='" + columnName + '\'' +
                ", dataType=" + dataType.getSimpleName() +
                ", primaryKey=" + primaryKey +
                ", nullable=" + nullable +
                '}';
    }
}
