// Stand-in for the database layer's MetaDataUtil: reads table definitions from the database's JDBC metadata.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

    /** Definitions read so far, by lower-case table name; a table's definition is read once. */
    private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();

    private MetaDataUtil() {
    }

    /** The table's definition, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        if (tableName == null) {
            return null;
        }
        TableDefinition definition = DEFINITIONS.get(tableName.toLowerCase());
        if (definition != null) {
            return definition;
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            definition = read(connection.getMetaData(), tableName);
        } catch (SQLException e) {
            throw new MetaDataException("Cannot read the definition of table " + tableName, e);
        }
        if (definition != null) {
            DEFINITIONS.put(tableName.toLowerCase(), definition);
        }
        return definition;
    }

    /** Tries the name as given, then in lower and upper case, as databases fold unquoted names. */
    private static TableDefinition read(DatabaseMetaData metaData, String tableName) throws SQLException {
        for (String name : new String[] { tableName, tableName.toLowerCase(), tableName.toUpperCase() }) {
            List<ColumnDefinition> columns = new ArrayList<>();
            try (ResultSet rs = metaData.getColumns(null, null, name, null)) {
                while (rs.next()) {
                    if (!rs.getString("TABLE_NAME").equals(name)) {
                        continue;
                    }
                    int sqlType = rs.getInt("DATA_TYPE");
                    columns.add(new ColumnDefinition(rs.getString("COLUMN_NAME"),
                            dataTypeName(sqlType, rs.getString("TYPE_NAME")), sqlType));
                }
            }
            if (columns.isEmpty()) {
                continue;
            }
            Map<Short, String> keyColumns = new TreeMap<>();
            try (ResultSet rs = metaData.getPrimaryKeys(null, null, name)) {
                while (rs.next()) {
                    keyColumns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                }
            }
            return new TableDefinition(tableName, columns, new PrimaryKeyDefinition(new ArrayList<>(keyColumns.values())));
        }
        return null;
    }

    private static String dataTypeName(int sqlType, String typeName) {
        switch (sqlType) {
            case Types.BIGINT:
                return "BIGINT";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "INTEGER";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "DECIMAL";
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return "DOUBLE";
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return "CHAR";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return "TIME";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "DATETIME";
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "BLOB";
            default:
                return typeName == null ? "OTHER" : typeName.toUpperCase();
        }
    }
}
