// Stand-in for the persistence library's Persistence: reads and writes DataObjects in the database RelationalAPI connects to.
package com.adventnet.persistence;

import com.adventnet.db.adapter.AnsiSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every statement takes its values as parameters. A DataObject is written in one transaction:
 * added rows are inserted (generated values, such as a serial key, are put back in the same Row),
 * changed rows are updated and removed rows deleted by their primary key.
 */
public class Persistence {

    public Persistence() {
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /**
     * Runs the select. Each selected table (the base table and every joined one) gives its own
     * rows, one per distinct primary key; Column(null, "*") selects every column of every table
     * and Column(alias, "*") every column of one.
     */
    public DataObject get(SelectQuery query) throws DataAccessException {
        Map<String, Table> tables = tablesOf(query);
        List<Column> columns = new ArrayList<>();
        for (Column column : query.getSelectColumns()) {
            String alias = column.getTableAlias();
            if ("*".equals(column.getColumnName())) {
                for (Table table : tables.values()) {
                    if (alias == null || alias.equalsIgnoreCase(table.getTableAlias())) {
                        for (String name : definition(table.getTableName()).getColumnNames()) {
                            columns.add(new Column(table.getTableAlias(), name));
                        }
                    }
                }
            } else {
                columns.add(alias == null ? new Column(query.getTable().getTableAlias(), column.getColumnName()) : column);
            }
        }
        if (columns.isEmpty()) {
            throw new DataAccessException("No column selected from " + query.getTable());
        }
        List<Object> params = new ArrayList<>();
        String sql = sql(() -> generator().getSQLForSelect(query, columns, params));
        WritableDataObject result = new WritableDataObject();
        Set<List<Object>> seen = new HashSet<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement statement = prepare(connection, sql, params, false);
                ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                for (Table table : tables.values()) {
                    Row row = new Row(table.getTableName());
                    boolean empty = true;
                    for (int i = 0; i < columns.size(); i++) {
                        if (table.getTableAlias().equalsIgnoreCase(columns.get(i).getTableAlias())) {
                            Object value = rs.getObject(i + 1);
                            row.set(columns.get(i).getColumnName(), value);
                            empty &= value == null;
                        }
                    }
                    if (!row.getColumns().isEmpty() && !empty && seen.add(identity(table, row))) {
                        result.putStoredRow(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot run " + sql + ": " + e.getMessage(), e);
        }
        return result;
    }

    /** The alias of a row and its primary-key values, or all its values when the key is not selected. */
    private List<Object> identity(Table table, Row row) throws DataAccessException {
        List<Object> identity = new ArrayList<>();
        identity.add(table.getTableAlias().toLowerCase());
        List<String> key = definition(table.getTableName()).getPrimaryKey().getColumnList();
        boolean keySelected = !key.isEmpty();
        for (String column : key) {
            keySelected &= row.hasColumn(column);
        }
        for (String column : keySelected ? key : row.getColumns()) {
            Object value = row.get(column);
            identity.add(value instanceof byte[] ? Arrays.toString((byte[]) value) : value);
        }
        return identity;
    }

    private static Map<String, Table> tablesOf(SelectQuery query) {
        Map<String, Table> tables = new LinkedHashMap<>();
        tables.put(query.getTable().getTableAlias().toLowerCase(), query.getTable());
        for (Join join : query.getJoins()) {
            tables.putIfAbsent(join.getBaseTableAlias().toLowerCase(), join.getBaseTable());
            tables.putIfAbsent(join.getReferencedTableAlias().toLowerCase(), join.getReferencedTable());
        }
        return tables;
    }

    /** Inserts the rows added to the object and returns it. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /** Stores every change made to the object (added, changed and removed rows) and returns it. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        if (!(dataObject instanceof WritableDataObject)) {
            throw new DataAccessException("Not a data object of this persistence: " + dataObject);
        }
        WritableDataObject changes = (WritableDataObject) dataObject;
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (Row row : changes.getAddedRows()) {
                    insert(connection, row);
                }
                for (Row row : changes.getUpdatedRows()) {
                    update(connection, row);
                }
                for (Row row : changes.getDeletedRows()) {
                    List<Object> params = new ArrayList<>();
                    String sql = sql(() -> generator().getSQLForDelete(row.getTableName(), keyCriteria(row), params));
                    execute(connection, sql, params);
                }
                connection.commit();
            } catch (DataAccessException | SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot store the data object: " + e.getMessage(), e);
        }
        changes.clearChanges();
        return dataObject;
    }

    /** Deletes the rows that match criteria from the table its columns name. */
    public void delete(Criteria criteria) throws DataAccessException {
        String tableName = tableOf(criteria);
        List<Object> params = new ArrayList<>();
        String sql = sql(() -> generator().getSQLForDelete(tableName, criteria, params));
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            execute(connection, sql, params);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot run " + sql + ": " + e.getMessage(), e);
        }
    }

    private static String tableOf(Criteria criteria) throws DataAccessException {
        if (criteria == null) {
            throw new DataAccessException("A delete needs a criteria");
        }
        if (criteria.isCompound()) {
            return tableOf(criteria.getLeftCriteria());
        }
        if (criteria.getColumn() == null || criteria.getColumn().getTableAlias() == null) {
            throw new DataAccessException("The criteria names no table: " + criteria);
        }
        return criteria.getColumn().getTableAlias();
    }

    private void insert(Connection connection, Row row) throws DataAccessException, SQLException {
        Map<Column, Object> values = new LinkedHashMap<>();
        for (String column : row.getColumns()) {
            values.put(new Column(row.getTableName(), column), row.get(column));
        }
        List<Object> params = new ArrayList<>();
        String sql = sql(() -> generator().getSQLForInsert(row.getTableName(), values, params));
        try (PreparedStatement statement = prepare(connection, sql, params, true)) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys != null && keys.next()) {
                    putGeneratedValues(row, keys);
                }
            }
        }
    }

    /**
     * Columns the database returns that the row has no value for are set; a single value under a
     * name the table does not have (as MySQL and SQL Server name it) goes to the one key column.
     */
    private void putGeneratedValues(Row row, ResultSet keys) throws DataAccessException, SQLException {
        TableDefinition definition = definition(row.getTableName());
        ResultSetMetaData metaData = keys.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            String name = metaData.getColumnLabel(i);
            if (definition.getColumnDefinitionByName(name) == null) {
                List<String> key = definition.getPrimaryKey().getColumnList();
                if (metaData.getColumnCount() != 1 || key.size() != 1) {
                    continue;
                }
                name = key.get(0);
            }
            Object current = row.get(name);
            if (current == null || current instanceof UniqueValueHolder) {
                row.set(name, keys.getObject(i));
            }
        }
    }

    private void update(Connection connection, Row row) throws DataAccessException, SQLException {
        List<String> key = definition(row.getTableName()).getPrimaryKey().getColumnList();
        Map<Column, Object> values = new LinkedHashMap<>();
        for (String column : row.getColumns()) {
            if (key.stream().noneMatch(column::equalsIgnoreCase)) {
                values.put(new Column(row.getTableName(), column), row.get(column));
            }
        }
        if (values.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>();
        String sql = sql(() -> generator().getSQLForUpdate(row.getTableName(), values, keyCriteria(row), params));
        execute(connection, sql, params);
    }

    /** The criteria that picks out the row by its primary key. */
    private Criteria keyCriteria(Row row) throws QueryConstructionException {
        TableDefinition definition;
        try {
            definition = definition(row.getTableName());
        } catch (DataAccessException e) {
            throw new QueryConstructionException(e.getMessage(), e);
        }
        List<String> key = definition.getPrimaryKey().getColumnList();
        if (key.isEmpty()) {
            throw new QueryConstructionException("Table " + row.getTableName() + " has no primary key");
        }
        Criteria criteria = null;
        for (String column : key) {
            Object value = row.get(column);
            if (value == null || value instanceof UniqueValueHolder) {
                throw new QueryConstructionException("The row has no value for key column " + column + ": " + row);
            }
            Criteria each = new Criteria(new Column(row.getTableName(), column), value, QueryConstants.EQUAL);
            criteria = criteria == null ? each : criteria.and(each);
        }
        return criteria;
    }

    private static TableDefinition definition(String tableName) throws DataAccessException {
        try {
            TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
            if (definition == null) {
                throw new DataAccessException("No table " + tableName + " in the database");
            }
            return definition;
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static AnsiSQLGenerator generator() {
        return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
    }

    private interface SQLSource {
        String get() throws QueryConstructionException;
    }

    private static String sql(SQLSource source) throws DataAccessException {
        try {
            return source.get();
        } catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params,
            boolean generatedKeys) throws SQLException {
        PreparedStatement statement = generatedKeys ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
                : connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    private static void execute(Connection connection, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params, false)) {
            statement.executeUpdate();
        }
    }
}
