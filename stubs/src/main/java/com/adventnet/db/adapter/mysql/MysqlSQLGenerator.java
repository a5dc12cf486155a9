// Stand-in for the database layer's MySQL SQL generator: MySQL literals, LIMIT/OFFSET windows.
package com.adventnet.db.adapter.mysql;

import com.adventnet.db.adapter.AnsiSQLGenerator;

public class MysqlSQLGenerator extends AnsiSQLGenerator {

    /** The largest row count MySQL takes, for a window with a start and no end. */
    private static final String ALL_ROWS = "18446744073709551615";

    public MysqlSQLGenerator() {
    }

    @Override
    protected String getSQLForInsertOfDefaults(String tableName) {
        return "INSERT INTO " + tableName + " () VALUES ()";
    }

    @Override
    protected String rangeClause(String statement, int offset, int count) {
        if (count <= 0 && offset <= 0) {
            return "";
        }
        return " LIMIT " + (count > 0 ? String.valueOf(count) : ALL_ROWS) + (offset > 0 ? " OFFSET " + offset : "");
    }

    /** MySQL also reads a backslash as an escape in string literals. */
    @Override
    protected String quote(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
