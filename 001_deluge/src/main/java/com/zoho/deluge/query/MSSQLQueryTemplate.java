/*
 * Builds SQL Server statement text from the query objects. Insert, delete and update come from the
 * inherited generator, while reads are assembled here: getMSSQLReadQuery gives the select list,
 * and getReadQuery fills in the table or joins and then appends where, group by, order by, range
 * and a closing semicolon. A ranged read with no sort columns first gets one from the table's
 * primary key, which changes the passed SelectQuery. One shared instance is created lazily.
 */
package com.zoho.deluge.query;

import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.mickey.api.SQLStringAPI;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class stores the DB Query template for MSSQL.
 */
public class MSSQLQueryTemplate extends MssqlSQLGenerator implements SQLQueryTemplate {

    private static MSSQLQueryTemplate instance = null;

    Logger logger = Logger.getLogger(MSSQLQueryTemplate.class.getName());

    protected MSSQLQueryTemplate() {

    }

    /**
     * Checks without locking; the first calls go through getSQlInstance, which checks again under
     * the class lock before constructing.
     */
    public static MSSQLQueryTemplate getInstance() {
        if (instance == null) {
            getSQlInstance();
        }
        return instance;
    }

    public static synchronized void getSQlInstance() {
        if (instance == null) {
            instance = new MSSQLQueryTemplate();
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
    public String getMSSQLReadQuery(SelectQuery selQry) {
        // -ZC_TABLE- stays in the returned text; getReadQuery replaces it with the table name or
        // join string.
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
                // With no column name the function applies to *, so count becomes count(*).
                String columnName = funcColumn.getColumnName() != null ? funcColumn.getTableName() + "." + funcColumn.getColumnName() : "*";
                String functionName = funcColumn.getFunctionName();
                // Only the exact lowercase name avg is cast: T.c gives AVG(CAST(T.c AS DECIMAL(38,
                // 16))), so an integer column's average keeps its fraction.
                if (functionName.equals("avg")) {
                    colDef = "AVG(CAST(" + columnName + " AS DECIMAL(38, 16)))";
                } else {
                    colDef = functionName + "(" + columnName + ")";
                }
            } else {
                String tableName = column.getTableName();
                colDef = tableName + "." + column.getColumnName();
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
        String template = getMSSQLReadQuery(selQry);

        String tableName = selQry.getTableName();
        // With joins present, the join string takes the place of the bare table name.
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

        // A ranged read needs an order to page through, so a primary key sort is added first; this
        // changes the caller's SelectQuery.
        if (selQry.getSortColumns() == null && selQry.getRange() != null) {
            modifyMSSQL(selQry);
            // Still null means the metadata lookup failed and was logged, so the query is refused.
            if (selQry.getSortColumns() == null) {
                throw new QueryConstructionException("No sort column could be added for the ranged query on " + selQry.getTableName());
            }
        }

        if (selQry.getSortColumns() != null) {
            template += (" " + formOrderByString(selQry.getSortColumnsString(), selQry.getSortOptions()));
        }

        // The range wraps the whole statement, order by included, and comes before the semicolon
        // so no terminator lands inside.
        if (selQry.getRange() != null) {
            template = SQLStringAPI.getInstance().getSQLForSelectWithRange(template, selQry.getRange());
        }
        template += ";";

        return template;
    }

    /**
     * Adds an ascending sort on the base table's first primary key column, so a ranged query has an order.
     */
    private void modifyMSSQL(SelectQuery selectQuery) {
        try {
            String baseTableName = selectQuery.getTableName();
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(baseTableName);
            // Only the first column of a composite primary key becomes the sort column.
            String pkColumnName = tableDefinition.getPrimaryKey().getColumnList().get(0);
            selectQuery.addSortColumn(new com.adventnet.ds.query.SortColumn(com.adventnet.ds.query.Column.getColumn(baseTableName,
                    pkColumnName), true));
        } catch (MetaDataException e) {
            // On a metadata failure no sort column is added, and getReadQuery then fails the
            // ranged query.
            logger.log(Level.SEVERE, e.toString());
        }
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

        // No columns, or a direction flag count that differs from the column count, returns null.
        if (columns.length != orders.length) {
            return null;
        }
        StringBuilder buff = new StringBuilder(100);

        buff.append("ORDER BY ");
        for (int i = 0; i < columns.length; i++) {
            buff.append(columns[i]);
            // True means ascending, the SQL default, so only false adds DESC; T.a and T.b with
            // flags true and false give ORDER BY T.a,T.b DESC.
            if (!orders[i]) {
                buff.append(" DESC");
            }

            // The cast matches the (boolean, Boolean) signature below; a null preference yields no
            // nulls clause.
            String nullsSortOrder = getNullsSortOrder(orders[i], (Boolean) null);
            if (nullsSortOrder != null) {
                buff.append(" ").append(nullsSortOrder).append(" ");
            }

            if (i + 1 < columns.length) {
                buff.append(',');
            }

        }
        return buff.toString();
    }

    public String getNullsSortOrder(boolean isascending, Boolean isNullsFirst) {
        if (isNullsFirst == null) {
            return null;
        }
        // The clause is returned only when the placement agrees with the direction: ascending with
        // nulls first gives NULLS FIRST, descending with nulls last gives NULLS LAST, and other
        // pairs give null.
        if (isascending == isNullsFirst.booleanValue()) {
            return isNullsFirst.booleanValue() ? "NULLS FIRST" : "NULLS LAST";
        }
        return null;
    }

}
