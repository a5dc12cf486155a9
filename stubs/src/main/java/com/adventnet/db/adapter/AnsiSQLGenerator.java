// Stand-in for the database layer's SQL generator: turns criteria, joins, sorts and ranges into SQL (dialects subclass it).
package com.adventnet.db.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every method that takes a params list writes "?" for each value and appends the value to the
 * list; the methods without one write the values inline as escaped SQL literals.
 */
public abstract class AnsiSQLGenerator {

    /** The character that escapes % and _ in the patterns of startsWith, endsWith and contains. */
    protected static final char LIKE_ESCAPE = '!';

    protected AnsiSQLGenerator() {
    }

    /** The name a table has in this database; the base keeps it as given. */
    public String getDBSpecificTableName(String tableName) {
        return tableName;
    }

    // ---------------------------------------------------------------- statements

    public String getSQLForInsert(String tableName, Map<Column, Object> values) throws QueryConstructionException {
        return getSQLForInsert(tableName, values, null);
    }

    /** Values that are UniqueValueHolder are left out, for the database to generate. */
    public String getSQLForInsert(String tableName, Map<Column, Object> values, List<Object> params)
            throws QueryConstructionException {
        checkTable(tableName);
        StringBuilder names = new StringBuilder();
        StringBuilder valueList = new StringBuilder();
        if (values != null) {
            for (Map.Entry<Column, Object> entry : values.entrySet()) {
                if (entry.getValue() instanceof UniqueValueHolder) {
                    continue;
                }
                if (names.length() > 0) {
                    names.append(", ");
                    valueList.append(", ");
                }
                names.append(entry.getKey().getColumnName());
                valueList.append(value(entry.getValue(), params));
            }
        }
        if (names.length() == 0) {
            return getSQLForInsertOfDefaults(getDBSpecificTableName(tableName));
        }
        return "INSERT INTO " + getDBSpecificTableName(tableName) + " (" + names + ") VALUES (" + valueList + ")";
    }

    protected String getSQLForInsertOfDefaults(String tableName) {
        return "INSERT INTO " + tableName + " DEFAULT VALUES";
    }

    public String getSQLForUpdate(String tableName, Map<Column, Object> values, Criteria criteria)
            throws QueryConstructionException {
        return getSQLForUpdate(tableName, values, criteria, null);
    }

    public String getSQLForUpdate(String tableName, Map<Column, Object> values, Criteria criteria, List<Object> params)
            throws QueryConstructionException {
        checkTable(tableName);
        if (values == null || values.isEmpty()) {
            throw new QueryConstructionException("No column to update in " + tableName);
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(getDBSpecificTableName(tableName)).append(" SET ");
        boolean first = true;
        for (Map.Entry<Column, Object> entry : values.entrySet()) {
            sql.append(first ? "" : ", ").append(entry.getKey().getColumnName()).append(" = ")
                    .append(value(entry.getValue(), params));
            first = false;
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(formWhereClause(criteria, params));
        }
        return sql.toString();
    }

    public String getSQLForDelete(String tableName, Criteria criteria) throws QueryConstructionException {
        return getSQLForDelete(tableName, criteria, null);
    }

    public String getSQLForDelete(String tableName, Criteria criteria, List<Object> params)
            throws QueryConstructionException {
        checkTable(tableName);
        String sql = "DELETE FROM " + getDBSpecificTableName(tableName);
        return criteria == null ? sql : sql + " WHERE " + formWhereClause(criteria, params);
    }

    /**
     * A full SELECT of the given columns (each as alias.column) over the query's table and joins,
     * with its criteria, sort and range.
     */
    public String getSQLForSelect(SelectQuery query, List<Column> columns, List<Object> params)
            throws QueryConstructionException {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(column(columns.get(i), query.getTable()));
        }
        sql.append(" FROM ");
        if (query.getJoins().isEmpty()) {
            sql.append(table(query.getTable()));
        } else {
            sql.append(formJoinString(query.getJoins()));
        }
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(formWhereClause(query.getCriteria(), params));
        }
        List<SortColumn> sorts = query.getSortColumns();
        if (!sorts.isEmpty()) {
            String[] names = new String[sorts.size()];
            boolean[] orders = new boolean[sorts.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = column(sorts.get(i).getColumn(), query.getTable());
                orders[i] = sorts.get(i).isAscending();
            }
            sql.append(' ').append(formOrderByString(names, orders));
        }
        String text = sql.toString();
        return query.getRange() == null ? text : getSQLForSelectWithRange(text, query.getRange());
    }

    // ---------------------------------------------------------------- clauses

    /** The condition of a WHERE clause, without the keyword. */
    public String formWhereClause(Criteria criteria) throws QueryConstructionException {
        return formWhereClause(criteria, null);
    }

    public String formWhereClause(Criteria criteria, List<Object> params) throws QueryConstructionException {
        if (criteria == null) {
            throw new QueryConstructionException("No criteria given");
        }
        String condition;
        if (criteria.isCompound()) {
            condition = "(" + formWhereClause(criteria.getLeftCriteria(), params) + " " + criteria.getOperator() + " "
                    + formWhereClause(criteria.getRightCriteria(), params) + ")";
        } else {
            condition = "(" + formCondition(criteria, params) + ")";
        }
        return criteria.isNegated() ? "(NOT " + condition + ")" : condition;
    }

    private String formCondition(Criteria criteria, List<Object> params) throws QueryConstructionException {
        if (criteria.getColumn() == null) {
            throw new QueryConstructionException("A criteria has no column: " + criteria);
        }
        boolean ignoreCase = !criteria.isCaseSensitive() && isText(criteria.getValue());
        String column = column(criteria.getColumn(), null);
        if (ignoreCase) {
            column = "LOWER(" + column + ")";
        }
        Object value = criteria.getValue();
        switch (criteria.getComparator()) {
            case QueryConstants.EQUAL:
                if (value == null) {
                    return column + " IS NULL";
                }
                if (isMany(value)) {
                    return in(column, value, false, ignoreCase, params);
                }
                return column + " = " + operand(value, ignoreCase, params);
            case QueryConstants.NOT_EQUAL:
                if (value == null) {
                    return column + " IS NOT NULL";
                }
                if (isMany(value)) {
                    return in(column, value, true, ignoreCase, params);
                }
                return column + " <> " + operand(value, ignoreCase, params);
            case QueryConstants.GREATER_EQUAL:
                return column + " >= " + operand(value, ignoreCase, params);
            case QueryConstants.GREATER_THAN:
                return column + " > " + operand(value, ignoreCase, params);
            case QueryConstants.LESS_EQUAL:
                return column + " <= " + operand(value, ignoreCase, params);
            case QueryConstants.LESS_THAN:
                return column + " < " + operand(value, ignoreCase, params);
            case QueryConstants.IN:
                return in(column, value, false, ignoreCase, params);
            case QueryConstants.NOT_IN:
                return in(column, value, true, ignoreCase, params);
            case QueryConstants.STARTS_WITH:
                return like(column, value, "", "%", ignoreCase, params);
            case QueryConstants.ENDS_WITH:
                return like(column, value, "%", "", ignoreCase, params);
            case QueryConstants.CONTAINS:
                return like(column, value, "%", "%", ignoreCase, params);
            default:
                throw new QueryConstructionException("Unknown comparator " + criteria.getComparator() + " in " + criteria);
        }
    }

    private String in(String column, Object value, boolean not, boolean ignoreCase, List<Object> params) {
        Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : java.util.Collections.singletonList(value);
        if (values.isEmpty()) {
            // IN () is not SQL: no value matches nothing, and NOT IN of nothing matches every row.
            return not ? "1 = 1" : "1 = 0";
        }
        StringBuilder list = new StringBuilder();
        for (Object each : values) {
            list.append(list.length() == 0 ? "" : ", ").append(operand(each, ignoreCase, params));
        }
        return column + (not ? " NOT IN (" : " IN (") + list + ")";
    }

    private String like(String column, Object value, String before, String after, boolean ignoreCase,
            List<Object> params) throws QueryConstructionException {
        if (value == null || isMany(value) || value instanceof Column) {
            throw new QueryConstructionException("A pattern comparison needs one value, not " + value);
        }
        String pattern = before + escapeLike(value.toString()) + after;
        return column + " LIKE " + operand(pattern, ignoreCase, params) + " ESCAPE '" + LIKE_ESCAPE + "'";
    }

    protected String escapeLike(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == LIKE_ESCAPE || c == '%' || c == '_') {
                escaped.append(LIKE_ESCAPE);
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    private String operand(Object value, boolean ignoreCase, List<Object> params) {
        if (value instanceof Column) {
            return column((Column) value, null);
        }
        String operand = value(value, params);
        return ignoreCase ? "LOWER(" + operand + ")" : operand;
    }

    /**
     * The FROM part for joins: the first join's base table, then each join's other table with its
     * ON condition. A LEFT join met from its referenced side is written as a RIGHT join.
     */
    public String formJoinString(List<Join> joins) throws QueryConstructionException {
        if (joins == null || joins.isEmpty()) {
            throw new QueryConstructionException("No join given");
        }
        Set<String> present = new HashSet<>();
        Join first = joins.get(0);
        StringBuilder from = new StringBuilder(table(first.getBaseTable()));
        present.add(first.getBaseTableAlias().toLowerCase());
        List<Join> pending = new ArrayList<>(joins);
        while (!pending.isEmpty()) {
            boolean progress = false;
            for (Iterator<Join> it = pending.iterator(); it.hasNext();) {
                Join join = it.next();
                boolean hasBase = present.contains(join.getBaseTableAlias().toLowerCase());
                boolean hasReferenced = present.contains(join.getReferencedTableAlias().toLowerCase());
                if (!hasBase && !hasReferenced) {
                    continue;
                }
                it.remove();
                progress = true;
                if (hasBase && hasReferenced) {
                    throw new QueryConstructionException("Table " + join.getReferencedTableAlias() + " is joined twice");
                }
                boolean left = join.getJoinType() == Join.LEFT_JOIN;
                Table added = hasBase ? join.getReferencedTable() : join.getBaseTable();
                from.append(left ? (hasBase ? " LEFT JOIN " : " RIGHT JOIN ") : " INNER JOIN ").append(table(added))
                        .append(" ON ");
                String[] baseColumns = join.getBaseTableColumns();
                String[] referencedColumns = join.getReferencedTableColumns();
                for (int i = 0; i < baseColumns.length; i++) {
                    from.append(i == 0 ? "" : " AND ")
                            .append(alias(join.getBaseTableAlias())).append('.').append(baseColumns[i]).append(" = ")
                            .append(alias(join.getReferencedTableAlias())).append('.').append(referencedColumns[i]);
                }
                present.add(added.getTableAlias().toLowerCase());
            }
            if (!progress) {
                throw new QueryConstructionException("Join of " + pending.get(0) + " does not meet the other tables");
            }
        }
        return from.toString();
    }

    /** "GROUP BY a, b", with " HAVING condition" when a criteria is given. */
    public String formGroupByString(String[] columns, Criteria having) throws QueryConstructionException {
        if (columns == null || columns.length == 0) {
            throw new QueryConstructionException("No group-by column given");
        }
        StringBuilder sql = new StringBuilder("GROUP BY ");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(identifierText(columns[i]));
        }
        if (having != null) {
            sql.append(" HAVING ").append(formWhereClause(having));
        }
        return sql.toString();
    }

    /**
     * Rewrites the MySQL back-quoted identifiers that callers build (`table`.`column`) for this
     * database; the base keeps them.
     */
    protected String identifierText(String text) {
        return text;
    }

    /** "ORDER BY a, b DESC"; true in orders means ascending. Null when no column is given. */
    public String formOrderByString(String[] columns, boolean[] orders) throws QueryConstructionException {
        if (columns == null || columns.length == 0) {
            return null;
        }
        if (orders == null || orders.length != columns.length) {
            throw new QueryConstructionException("Each sort column needs one direction");
        }
        StringBuilder sql = new StringBuilder("ORDER BY ");
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(identifierText(columns[i])).append(orders[i] ? "" : " DESC");
        }
        return sql.toString();
    }

    /** Adds the range to a whole SELECT statement (a trailing semicolon is dropped). */
    public String getSQLForSelectWithRange(String sql, Range range) {
        String statement = sql.trim();
        if (statement.endsWith(";")) {
            statement = statement.substring(0, statement.length() - 1).trim();
        }
        if (range == null) {
            return statement;
        }
        return statement + rangeClause(statement, range.getOffset(), range.getNumberOfObjects());
    }

    /** The text to append for the window; count of 0 or less means no upper bound. */
    protected String rangeClause(String statement, int offset, int count) {
        String clause = count > 0 ? " LIMIT " + count : "";
        return offset > 0 ? clause + " OFFSET " + offset : clause;
    }

    // ---------------------------------------------------------------- names and values

    protected String table(Table table) {
        String name = getDBSpecificTableName(table.getTableName());
        if (table.getTableAlias() == null || table.getTableAlias().equals(table.getTableName())) {
            return name;
        }
        return name + " " + alias(table.getTableAlias());
    }

    protected String alias(String alias) {
        return getDBSpecificTableName(alias);
    }

    /** alias.column; a column with no alias belongs to defaultTable (or stands alone). */
    protected String column(Column column, Table defaultTable) {
        String alias = column.getTableAlias() != null ? column.getTableAlias()
                : defaultTable != null ? defaultTable.getTableAlias() : null;
        return alias == null ? column.getColumnName() : alias(alias) + "." + column.getColumnName();
    }

    private static void checkTable(String tableName) throws QueryConstructionException {
        if (tableName == null || tableName.isEmpty()) {
            throw new QueryConstructionException("No table given");
        }
    }

    private static boolean isMany(Object value) {
        return value instanceof Collection || value instanceof Object[];
    }

    private static boolean isText(Object value) {
        if (isMany(value)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            for (Object each : values) {
                if (each instanceof String) {
                    return true;
                }
            }
            return false;
        }
        return value instanceof String;
    }

    private String value(Object value, List<Object> params) {
        if (params == null) {
            return formatValue(value);
        }
        params.add(value instanceof UniqueValueHolder ? null : value);
        return "?";
    }

    /** A value written as an SQL literal of this database. */
    protected String formatValue(Object value) {
        if (value == null || value instanceof UniqueValueHolder) {
            return "NULL";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return formatBoolean((Boolean) value);
        }
        if (value instanceof java.sql.Timestamp) {
            return quote(new SimpleDateFormat(timestampPattern()).format(value));
        }
        if (value instanceof java.sql.Date) {
            return quote(new SimpleDateFormat("yyyy-MM-dd").format(value));
        }
        if (value instanceof java.sql.Time) {
            return quote(new SimpleDateFormat("HH:mm:ss").format(value));
        }
        if (value instanceof java.util.Date) {
            return quote(new SimpleDateFormat(timestampPattern()).format(value));
        }
        return quote(value.toString());
    }

    protected String timestampPattern() {
        return "yyyy-MM-dd HH:mm:ss.SSS";
    }

    protected String formatBoolean(boolean value) {
        return value ? "TRUE" : "FALSE";
    }

    /** A string literal: quotes doubled. */
    protected String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
