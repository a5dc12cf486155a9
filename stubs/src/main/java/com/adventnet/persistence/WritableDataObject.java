// Stand-in for the persistence library's WritableDataObject: holds rows by table and records added, changed and removed rows.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class WritableDataObject implements DataObject, Serializable {

    private final Map<String, List<Row>> rowsByTable = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<Row> addedRows = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final Set<Row> updatedRows = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final List<Row> deletedRows = new ArrayList<>();

    public WritableDataObject() {
    }

    @Override
    public boolean containsTable(String tableName) {
        List<Row> rows = rowsByTable.get(tableName);
        return rows != null && !rows.isEmpty();
    }

    @Override
    public Iterator<Row> getRows(String tableName) {
        List<Row> rows = rowsByTable.get(tableName);
        return rows == null ? Collections.emptyIterator() : new ArrayList<>(rows).iterator();
    }

    @Override
    public Iterator<Row> getRows(String tableName, Row row, Join join) {
        List<Row> matches = new ArrayList<>();
        List<Row> rows = rowsByTable.get(tableName);
        if (rows != null) {
            for (Row candidate : rows) {
                if (joined(row, candidate, join)) {
                    matches.add(candidate);
                }
            }
        }
        return matches.iterator();
    }

    /** row is on one side of join and candidate on the other, with every column pair equal. */
    private static boolean joined(Row row, Row candidate, Join join) {
        String[] rowColumns;
        String[] candidateColumns;
        if (join.getBaseTable().getTableName().equalsIgnoreCase(row.getTableName())
                && join.getReferencedTable().getTableName().equalsIgnoreCase(candidate.getTableName())) {
            rowColumns = join.getBaseTableColumns();
            candidateColumns = join.getReferencedTableColumns();
        } else if (join.getReferencedTable().getTableName().equalsIgnoreCase(row.getTableName())
                && join.getBaseTable().getTableName().equalsIgnoreCase(candidate.getTableName())) {
            rowColumns = join.getReferencedTableColumns();
            candidateColumns = join.getBaseTableColumns();
        } else {
            return false;
        }
        for (int i = 0; i < rowColumns.length; i++) {
            Object value = row.get(rowColumns[i]);
            if (value == null || compare(value, candidate.get(candidateColumns[i])) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Row getRow(String tableName) {
        List<Row> rows = rowsByTable.get(tableName);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName, Row row, Join join) {
        Iterator<Row> rows = getRows(tableName, row, join);
        return rows.hasNext() ? rows.next() : null;
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        Row row = getRow(tableName);
        if (row == null) {
            throw new DataAccessException("No row of table " + tableName + " in the data object");
        }
        return row;
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        return getFirstRow(tableName).get(columnName);
    }

    @Override
    public void addRow(Row row) throws DataAccessException {
        if (row == null || row.getTableName() == null) {
            throw new DataAccessException("A row needs a table name");
        }
        if (!holds(row)) {
            rowsByTable.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
            addedRows.add(row);
        }
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        if (!holds(row)) {
            throw new DataAccessException("The row is not part of this data object: " + row);
        }
        if (!addedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    @Override
    public void deleteRow(Row row) throws DataAccessException {
        if (!holds(row)) {
            throw new DataAccessException("The row is not part of this data object: " + row);
        }
        remove(row);
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) {
        List<Row> rows = rowsByTable.get(tableName);
        if (rows == null) {
            return;
        }
        for (Row row : new ArrayList<>(rows)) {
            if (criteria == null || matches(criteria, row)) {
                remove(row);
            }
        }
    }

    private void remove(Row row) {
        List<Row> rows = rowsByTable.get(row.getTableName());
        rows.removeIf(r -> r == row);
        updatedRows.remove(row);
        if (!addedRows.remove(row)) {
            deletedRows.add(row);
        }
    }

    private boolean holds(Row row) {
        List<Row> rows = rowsByTable.get(row.getTableName());
        if (rows != null) {
            for (Row r : rows) {
                if (r == row) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Puts a row read from the store, with no change to persist. */
    void putStoredRow(Row row) {
        rowsByTable.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
    }

    List<Row> getAddedRows() {
        return allOf(addedRows);
    }

    List<Row> getUpdatedRows() {
        return allOf(updatedRows);
    }

    List<Row> getDeletedRows() {
        return new ArrayList<>(deletedRows);
    }

    /** The rows of set, in the order they stand in the tables. */
    private List<Row> allOf(Set<Row> set) {
        List<Row> rows = new ArrayList<>();
        for (List<Row> tableRows : rowsByTable.values()) {
            for (Row row : tableRows) {
                if (set.contains(row)) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Called once the changes are stored: every row now stands as read. */
    void clearChanges() {
        addedRows.clear();
        updatedRows.clear();
        deletedRows.clear();
    }

    /**
     * Evaluates criteria against one row, as the database would: a comparison with null is false
     * except for = null and != null.
     */
    static boolean matches(Criteria criteria, Row row) {
        boolean result;
        if (criteria.isCompound()) {
            boolean left = matches(criteria.getLeftCriteria(), row);
            result = "AND".equals(criteria.getOperator()) ? left && matches(criteria.getRightCriteria(), row)
                    : left || matches(criteria.getRightCriteria(), row);
        } else {
            result = matchesLeaf(criteria, row);
        }
        return criteria.isNegated() != result;
    }

    private static boolean matchesLeaf(Criteria criteria, Row row) {
        Column column = criteria.getColumn();
        Object actual = row.get(column.getColumnName());
        Object expected = criteria.getValue();
        if (expected instanceof Column) {
            expected = row.get(((Column) expected).getColumnName());
        }
        boolean caseSensitive = criteria.isCaseSensitive();
        switch (criteria.getComparator()) {
            case QueryConstants.EQUAL:
                if (expected == null) {
                    return actual == null;
                }
                if (isMany(expected)) {
                    return in(actual, expected, caseSensitive);
                }
                return actual != null && compare(text(actual, caseSensitive), text(expected, caseSensitive)) == 0;
            case QueryConstants.NOT_EQUAL:
                if (expected == null) {
                    return actual != null;
                }
                if (isMany(expected)) {
                    return actual != null && !in(actual, expected, caseSensitive);
                }
                return actual != null && compare(text(actual, caseSensitive), text(expected, caseSensitive)) != 0;
            case QueryConstants.GREATER_EQUAL:
                return actual != null && expected != null && compare(actual, expected) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && expected != null && compare(actual, expected) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && expected != null && compare(actual, expected) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && expected != null && compare(actual, expected) < 0;
            case QueryConstants.IN:
                return actual != null && in(actual, expected, caseSensitive);
            case QueryConstants.NOT_IN:
                return actual != null && !in(actual, expected, caseSensitive);
            case QueryConstants.STARTS_WITH:
                return actual != null && expected != null
                        && text(actual.toString(), caseSensitive).startsWith(text(expected.toString(), caseSensitive));
            case QueryConstants.ENDS_WITH:
                return actual != null && expected != null
                        && text(actual.toString(), caseSensitive).endsWith(text(expected.toString(), caseSensitive));
            case QueryConstants.CONTAINS:
                return actual != null && expected != null
                        && text(actual.toString(), caseSensitive).contains(text(expected.toString(), caseSensitive));
            default:
                throw new IllegalArgumentException("Unknown comparator " + criteria.getComparator());
        }
    }

    private static boolean isMany(Object value) {
        return value instanceof Collection || value instanceof Object[];
    }

    private static boolean in(Object actual, Object expected, boolean caseSensitive) {
        Collection<?> values = expected instanceof Object[] ? Arrays.asList((Object[]) expected)
                : expected instanceof Collection ? (Collection<?>) expected : Collections.singletonList(expected);
        for (Object value : values) {
            if (value != null && compare(text(actual, caseSensitive), text(value, caseSensitive)) == 0) {
                return true;
            }
        }
        return false;
    }

    private static String text(String value, boolean caseSensitive) {
        return caseSensitive ? value : value.toLowerCase();
    }

    private static Object text(Object value, boolean caseSensitive) {
        return !caseSensitive && value instanceof String ? ((String) value).toLowerCase() : value;
    }

    /** Numbers compare by value, dates by instant, anything else by its text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a != null && b != null && a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return Objects.toString(a).compareTo(Objects.toString(b));
    }

    @Override
    public String toString() {
        return "DataObject" + rowsByTable;
    }
}
