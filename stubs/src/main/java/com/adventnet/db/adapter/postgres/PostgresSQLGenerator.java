// Stand-in for the database layer's PostgreSQL SQL generator: PostgreSQL literals and identifiers, LIMIT/OFFSET windows.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.AnsiSQLGenerator;

public class PostgresSQLGenerator extends AnsiSQLGenerator {

    public PostgresSQLGenerator() {
    }

    /** PostgreSQL takes no back quotes; the names are written bare, so they fold as unquoted names do. */
    @Override
    protected String identifierText(String text) {
        return text.replace("`", "");
    }
}
