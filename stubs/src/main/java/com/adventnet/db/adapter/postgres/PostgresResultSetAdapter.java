// Stand-in for the database layer's PostgreSQL result adapter: the result of a query run on PostgreSQL.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.ResultSetAdapter;

import java.sql.ResultSet;
import java.sql.Statement;

public class PostgresResultSetAdapter extends ResultSetAdapter {

    public PostgresResultSetAdapter(ResultSet resultSet, Statement statement) {
        super(resultSet, statement);
    }
}
