// Stand-in for the database layer's ResultSetAdapter: the result of a query together with its statement.
package com.adventnet.db.adapter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ResultSetAdapter implements AutoCloseable {

    private final ResultSet resultSet;
    private final Statement statement;

    public ResultSetAdapter(ResultSet resultSet, Statement statement) {
        this.resultSet = resultSet;
        this.statement = statement;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    /** Closes the result and the statement that made it. */
    @Override
    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
}
