// Stand-in for the database layer's SQL Server generator: T-SQL literals and OFFSET/FETCH windows.
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.AnsiSQLGenerator;

import java.util.regex.Pattern;

public class MssqlSQLGenerator extends AnsiSQLGenerator {

    private static final Pattern ORDER_BY = Pattern.compile("(?is).*\\border\\s+by\\b.*");

    public MssqlSQLGenerator() {
    }

    @Override
    protected String identifierText(String text) {
        return text.replace("`", "");
    }

    /** OFFSET/FETCH needs an ORDER BY; a statement without one is ordered by nothing in particular. */
    @Override
    protected String rangeClause(String statement, int offset, int count) {
        if (count <= 0 && offset <= 0) {
            return "";
        }
        String order = ORDER_BY.matcher(statement).matches() ? "" : " ORDER BY (SELECT NULL)";
        return order + " OFFSET " + offset + " ROWS" + (count > 0 ? " FETCH NEXT " + count + " ROWS ONLY" : "");
    }

    @Override
    protected String escapeLike(String text) {
        return super.escapeLike(text).replace("[", LIKE_ESCAPE + "[");
    }

    @Override
    protected String formatBoolean(boolean value) {
        return value ? "1" : "0";
    }

    @Override
    protected String timestampPattern() {
        return "yyyy-MM-dd'T'HH:mm:ss.SSS";
    }

    @Override
    protected String quote(String text) {
        return "N" + super.quote(text);
    }
}
