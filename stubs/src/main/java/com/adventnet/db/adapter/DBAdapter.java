// Stand-in for the database layer's DBAdapter: runs SQL on one kind of database and gives its SQL generator.
package com.adventnet.db.adapter;

import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.adapter.mysql.MysqlSQLGenerator;
import com.adventnet.db.adapter.postgres.PostgresResultSetAdapter;
import com.adventnet.db.adapter.postgres.PostgresSQLGenerator;

import java.sql.SQLException;
import java.sql.Statement;

public class DBAdapter {

    public static final String MYSQL = "mysql";
    public static final String POSTGRES = "postgres";
    public static final String MSSQL = "mssql";

    private final String dbType;
    private final AnsiSQLGenerator sqlGenerator;

    /** dbType is mysql, postgres or mssql. */
    public DBAdapter(String dbType) {
        switch (dbType) {
            case MYSQL:
                sqlGenerator = new MysqlSQLGenerator();
                break;
            case POSTGRES:
                sqlGenerator = new PostgresSQLGenerator();
                break;
            case MSSQL:
                sqlGenerator = new MssqlSQLGenerator();
                break;
            default:
                throw new IllegalArgumentException("Unknown database type " + dbType);
        }
        this.dbType = dbType;
    }

    public String getDBType() {
        return dbType;
    }

    public AnsiSQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }

    /** Runs a query on the statement; closing the returned adapter closes the statement too. */
    public ResultSetAdapter executeQuery(Statement statement, String sql) throws SQLException {
        if (POSTGRES.equals(dbType)) {
            return new PostgresResultSetAdapter(statement.executeQuery(sql), statement);
        }
        return new ResultSetAdapter(statement.executeQuery(sql), statement);
    }
}
