/*
 * Builds PostgreSQL statement text from the query objects, passing read-query table names through
 * getDBSpecificTableName, which prefixes an underscore to a name that starts with a digit before
 * the inherited mapping. Insert, delete and update come from the inherited generator. getReadQuery
 * takes the select list from getPGSQLReadQuery, fills in the table or joins and then appends
 * where, group by, order by, range and a closing semicolon. One shared instance is created lazily
 * through getInstance.
 */
package com.zoho.deluge.query;

import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.mickey.api.SQLStringAPI;

import java.util.List;

/**
 * This class stores the DB Query template for POSTGRESQL.
 */
public class PGSQLQueryTemplate extends PostgresSQLGenerator implements SQLQueryTemplate {

    private static PGSQLQueryTemplate instance = null;

    private PGSQLQueryTemplate() {

    }

    /**
     * Checks without locking; the first calls go through getPGSQlInstance, which checks again
     * under the class lock before constructing.
     */
    public static PGSQLQueryTemplate getInstance() {
        if (instance == null) {
            getPGSQlInstance();
        }
        return instance;
    }

    @Override
    public String getDBSpecificTableName(String tableName) {
        // Null and empty names pass to the superclass unchanged; a name like 1Orders becomes
        // _1Orders before the inherited mapping.
        if (tableName != null && !tableName.isEmpty()) {
            if (Character.isDigit((tableName.charAt(0)))) {
                tableName = "_" + tableName;
            }
        }
        return super.getDBSpecificTableName(tableName);
    }

    public static synchronized void getPGSQlInstance() {
        if (instance == null) {
            instance = new PGSQLQueryTemplate();
        }
    }

    /**
     * Insert, delete and update strings come whole from the inherited generator methods, given the
     * table name and the query's columns, update map or criteria.
     */
    @Override
    public String getInsertQuery(InsertQuery insQry) throws QueryConstructionException {
        String template = null;
        template = getSQLForInsert(insQry.getTable().getTableName(), insQry.getColumns());
        return template;
    }

    @Override
    public String getDeleteQuery(DeleteQuery deleteQry) throws QueryConstructionException {
        String template = null;
        template = getSQLForDelete(deleteQry.getTable().getTableName(), deleteQry.getCriteria());
        return template;
    }

    @Override
    public String getUpdateQuery(UpdateQuery updQry) throws QueryConstructionException {
        String template = null;
        template = getSQLForUpdate(updQry.getTable().getTableName(), updQry.getUpdateColumnsMap(), updQry.getCriteria());
        return template;
    }

    /**
     * Returns the Select Query.
     *
     * @param selQry SelectQuery
     * @return selectQuery
     */
    public String getPGSQLReadQuery(SelectQuery selQry) {
        // -ZC_TABLE- stays in the returned text for getReadQuery to replace.
        String selectQry = "select -ZC_COLUMNS- from -ZC_TABLE-";
        List<SelectColumn> columns = selQry.getColumns();
        String columnStr = "";
        for (int colInd = 0; colInd < columns.size(); colInd++) {
            SelectColumn column = columns.get(colInd);
            // A comma precedes every column but the first, so T.a and T.b give T.a,T.b.
            if (!columnStr.trim().isEmpty()) {
                columnStr += ",";
            }
            String colDef;
            if (column.isFunctionCol()) {
                FunctionColumn funcColumn = (FunctionColumn) column;
                // Table prefixes go through the digit check too, so column c of table 1Orders is
                // qualified with the mapped form of _1Orders; with no column name, count gives
                // count(*).
                String columnName = funcColumn.getColumnName() != null ? getDBSpecificTableName(funcColumn.getTableName()) + "." + funcColumn.getColumnName() : "*";
                colDef = funcColumn.getFunctionName() + "(" + columnName + ")";
            } else {
                colDef = getDBSpecificTableName(column.getTableName()) + "." + column.getColumnName();
            }
            columnStr += colDef;
        }
        // An empty column list selects *.
        if (columnStr.isEmpty()) {
            columnStr = "*";
        }
        selectQry = selectQry.replaceAll("-ZC_COLUMNS-", columnStr);
        return selectQry;
    }

    @Override
    public String getReadQuery(SelectQuery selQry) throws QueryConstructionException {
        String template = getPGSQLReadQuery(selQry);

        // The base name is mapped the same way as the column prefixes so the from clause matches
        // them; joins replace it entirely with the join string.
        String tableName = getDBSpecificTableName(selQry.getTableName());
        if (selQry.getJoins() != null) {
            tableName = formJoinString(selQry.getJoins());
        }
        template = template.replace("-ZC_TABLE-", tableName);

        if (selQry.getCriteria() != null) {
            String criteria = formWhereClause(selQry.getCriteria());
            template += (" where " + criteria);
        }

        if (selQry.getGroupByColumn() != null) {
            template += (" " + formGroupByString(selQry.getGroupByColumn(), null));
        }

        if (selQry.getSortColumns() != null) {
            template += (" " + formOrderByString(selQry.getSortColumnsString(), selQry.getSortOptions()));
        }

        // The range wraps the whole statement, order by included, before the semicolon is added.
        if (selQry.getRange() != null) {
            template = SQLStringAPI.getInstance().getSQLForSelectWithRange(template, selQry.getRange());
        }
        template += ";";

        return template;
    }

    /**
     * Forms the order by column's.
     *
     * @param columns array of columns
     * @param orders boolean values
     * @return order by string
     * @throws QueryConstructionException on query construction failure
     */
    public String formOrderByString(String[] columns, boolean[] orders)
            throws QueryConstructionException {
        if (columns == null || columns.length == 0) {
            return null;
        }
        // No columns, or a flag count that differs from the column count, returns null.
        if (columns.length != orders.length) {
            return null;
        }

        StringBuilder buff = new StringBuilder(100);

        buff.append("ORDER BY ");
        for (int i = 0; i < columns.length; i++) {
            buff.append(columns[i]);
            // Only false adds DESC, since ascending is the SQL default: flags true and false on
            // T.a and T.b give ORDER BY T.a,T.b DESC.
            if (!orders[i]) {
                buff.append(" DESC");
            }
            if (i + 1 < columns.length) {
                buff.append(',');
            }
        }
        return buff.toString();
    }
}
