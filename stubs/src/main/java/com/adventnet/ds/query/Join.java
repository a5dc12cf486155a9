// Stand-in for the query library's Join: joins a base table to a referenced table on paired columns.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable {

    public static final int INNER_JOIN = 1;
    public static final int LEFT_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final int joinType;

    /** baseTableColumns[i] of the base table matches referencedTableColumns[i] of the referenced one. */
    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            int joinType) {
        if (baseTableColumns == null || referencedTableColumns == null
                || baseTableColumns.length != referencedTableColumns.length || baseTableColumns.length == 0) {
            throw new IllegalArgumentException("Join columns must be given in pairs");
        }
        if (joinType != INNER_JOIN && joinType != LEFT_JOIN) {
            throw new IllegalArgumentException("Unknown join type " + joinType);
        }
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns.clone();
        this.referencedTableColumns = referencedTableColumns.clone();
        this.joinType = joinType;
    }

    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns,
            String[] referencedTableColumns, int joinType) {
        this(new Table(baseTableName), new Table(referencedTableName), baseTableColumns, referencedTableColumns,
                joinType);
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns.clone();
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns.clone();
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public String toString() {
        return baseTable + (joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ") + referencedTable;
    }
}
