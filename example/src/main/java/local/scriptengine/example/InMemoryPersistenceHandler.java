/*
 * Stores each table as a list of Rows in a map and answers the engine's persistence calls against
 * those lists. A table must be registered with addTable before any call names it: rows throws for
 * unknown names, and insert reads only registered tables. Selects filter rows with matches, sort
 * them with compare, cut them to the range and copy the selected columns. Updates and deletes
 * change the stored lists in place. beginTransaction deep-copies every table, commit drops the
 * copy and rollback puts it back, while the key counter is not reset.
 */
package local.scriptengine.example;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.deluge.v2.crud.mickey.PersistenceHandler;

import java.math.BigDecimal;
import java.time.chrono.ChronoZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of record storage: keeps each table's rows in memory, gives inserted rows the
 * next primary key, and answers selects with the query's criteria, sort and range applied.
 */
public class InMemoryPersistenceHandler implements PersistenceHandler {
    /**
     * Maps each table name to its key column, in registration order, which is the order in which
     * insert walks the tables.
     */
    private final Map<String, String> primaryKeys = new LinkedHashMap<>();
    /**
     * Not final, because rollback replaces the whole map with the snapshot.
     */
    private Map<String, List<Row>> tables = new HashMap<>();
    /**
     * Deep copy taken at transaction begin; null when no transaction is open.
     */
    private Map<String, List<Row>> snapshot;
    /**
     * The last key given out, shared by all tables and starting at 0. Two rows in one table and
     * then one in another get keys 1, 2 and 3.
     */
    private long lastId;

    /**
     * Makes an empty table whose rows get their primary key from this store.
     */
    public void addTable(String tableName, String primaryKeyColumn) {
        // Registering the same name again empties that table and replaces its key column.
        primaryKeys.put(tableName, primaryKeyColumn);
        tables.put(tableName, new ArrayList<>());
    }

    @Override
    public DataObject get(SelectQuery query) {
        String tableName = query.getTable().getTableName();
        List<Row> rows = new ArrayList<>();
        for (Row row : rows(tableName)) {
            // A query without criteria selects every row.
            if (query.getCriteria() == null || matches(query.getCriteria(), row)) {
                rows.add(row);
            }
        }
        // Sort columns chain in their given order: the first decides and later ones break ties, so
        // sorting by Name then Age orders equal names by Age.
        Comparator<Row> byAll = null;
        for (SortColumn sort : query.getSortColumns()) {
            Comparator<Row> order = (a, b) -> compare(a.get(sort.getColumnName()), b.get(sort.getColumnName()));
            // Reversing the comparator also moves nulls, which compare first, to the end.
            order = sort.isAscending() ? order : order.reversed();
            byAll = byAll == null ? order : byAll.thenComparing(order);
        }
        if (byAll != null) {
            // List.sort is stable, so rows tied on every sort column keep their insertion order.
            rows.sort(byAll);
        }
        Range range = query.getRange();
        if (range != null) {
            // An offset past the end yields no rows, and a count of zero or less means no limit.
            // For example, offset 0 with count 10 over 3 rows keeps all 3, and offset 5 over 3
            // rows keeps none.
            int from = Math.min(range.getOffset(), rows.size());
            int to = range.getNumberOfObjects() > 0 ? Math.min(from + range.getNumberOfObjects(), rows.size()) : rows.size();
            rows = rows.subList(from, to);
        }
        WritableDataObject result = new WritableDataObject();
        try {
            for (Row row : rows) {
                // Results are new Rows holding only the query's select columns, so callers never
                // hold stored rows; a query with no select columns gives empty rows.
                Row copy = new Row(tableName);
                for (Column column : query.getSelectColumns()) {
                    copy.set(column.getColumnName(), row.get(column.getColumnName()));
                }
                result.addRow(copy);
            }
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    @Override
    public DataObject insert(DataObject data) {
        try {
            for (Map.Entry<String, String> table : primaryKeys.entrySet()) {
                // Only registered tables are read from data, so rows of any other table are
                // skipped.
                Iterator<Row> added = data.getRows(table.getKey());
                while (added.hasNext()) {
                    // The incoming row is copied and the key is filled on the copy, so the rows in
                    // the returned data do not gain the generated key.
                    Row row = copy(added.next());
                    // A row that already has a key keeps it and does not advance the counter.
                    if (row.get(table.getValue()) == null) {
                        row.set(table.getValue(), ++lastId);
                    }
                    tables.get(table.getKey()).add(row);
                }
            }
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }

    @Override
    public int update(UpdateQuery query) {
        int count = 0;
        // Rows change in place, which leaves an open snapshot untouched because it holds copies.
        for (Row row : rows(query.getTableName())) {
            if (query.getCriteria() == null || matches(query.getCriteria(), row)) {
                // Every update column is set by name on each matching row, and the count is of
                // rows, not columns.
                query.getUpdateColumns().forEach(row::set);
                count++;
            }
        }
        return count;
    }

    @Override
    public int delete(DeleteQuery query) {
        int count = 0;
        // Removing through the iterator lets rows leave the list during the walk.
        for (Iterator<Row> it = rows(query.getTableName()).iterator(); it.hasNext();) {
            Row row = it.next();
            // A limit of zero or less removes every match. Otherwise removal stops at the limit,
            // so limit 1 removes only the first match in insertion order.
            if ((query.getLimit() <= 0 || count < query.getLimit())
                    && (query.getCriteria() == null || matches(query.getCriteria(), row))) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public DataObject update(DataObject data) {
        throw new UnsupportedOperationException("The engine updates through UpdateQuery");
    }

    @Override
    public DataObject delete(DataObject data) {
        throw new UnsupportedOperationException("The engine deletes through DeleteQuery");
    }

    @Override
    public void beginTransaction() {
        // A second begin before commit overwrites the earlier snapshot, so rollback returns only
        // to the latest begin.
        snapshot = copyTables();
    }

    @Override
    public void commitTransaction() {
        snapshot = null;
    }

    @Override
    public void rollbackTransaction() {
        // A rollback with no open transaction changes nothing.
        if (snapshot != null) {
            tables = snapshot;
            // The snapshot has become the live tables, so it is cleared; a second rollback is then
            // a no-op.
            snapshot = null;
        }
    }

    private List<Row> rows(String tableName) {
        List<Row> rows = tables.get(tableName);
        // An unknown table throws instead of reading as empty.
        if (rows == null) {
            throw new IllegalArgumentException("No table " + tableName);
        }
        return rows;
    }

    private Map<String, List<Row>> copyTables() {
        Map<String, List<Row>> copy = new HashMap<>();
        tables.forEach((name, rows) -> {
            List<Row> rowsCopy = new ArrayList<>();
            // Rows are copied one by one, because update changes Row objects in place.
            rows.forEach(row -> rowsCopy.add(copy(row)));
            copy.put(name, rowsCopy);
        });
        return copy;
    }

    private static Row copy(Row row) {
        Row copy = new Row(row.getTableName());
        for (String column : row.getColumns()) {
            copy.set(column, row.get(column));
        }
        return copy;
    }

    private static boolean matches(Criteria criteria, Row row) {
        boolean result;
        // Compound criteria recurse. Any operator other than "AND" is taken as OR, and the right
        // side is skipped when the left side already decides.
        if (criteria.isCompound()) {
            boolean left = matches(criteria.getLeftCriteria(), row);
            result = "AND".equals(criteria.getOperator()) ? left && matches(criteria.getRightCriteria(), row)
                    : left || matches(criteria.getRightCriteria(), row);
        } else {
            Object value = row.get(criteria.getColumn().getColumnName());
            // compare orders null first, so the equality tests handle nulls, while the ordered
            // tests exclude a null row value explicitly.
            int order = compare(value, criteria.getValue());
            switch (criteria.getComparator()) {
                case 0: result = order == 0; break;
                case 1: result = order != 0; break;
                case 4: result = value != null && order >= 0; break;
                case 5: result = value != null && order > 0; break;
                case 6: result = value != null && order <= 0; break;
                case 7: result = value != null && order < 0; break;
                // Comparators 8 and 9 expect a collection value and test whether any of its items
                // equals the row value.
                case 8: result = ((Collection<?>) criteria.getValue()).stream().anyMatch(item -> compare(value, item) == 0); break;
                case 9: result = ((Collection<?>) criteria.getValue()).stream().noneMatch(item -> compare(value, item) == 0); break;
                default: throw new UnsupportedOperationException("Comparator " + criteria.getComparator());
            }
        }
        // Negation flips the result at every level, compound criteria included.
        return criteria.isNegated() != result;
    }

    /**
     * Numbers compare by value (the engine hands criteria values over as text), date-times by
     * instant, anything else by its text; null sorts first.
     */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Null sorts before any value, and two nulls are equal: compare(null, "a") is -1.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // Date-times compare by instant, so the same moment in two zones is equal.
        if (a instanceof ChronoZonedDateTime<?> x && b instanceof ChronoZonedDateTime<?> y) {
            return x.toInstant().compareTo(y.toInstant());
        }
        // If either side is a number, both are parsed as BigDecimal from their text: 10 against
        // "9" gives 1, where text order would give -1. Values that do not parse fall through to
        // text.
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                // not both numbers: compared as text below
            }
        }
        // Text order follows char codes, so "Zed" sorts before "ann".
        return a.toString().compareTo(b.toString());
    }
}
