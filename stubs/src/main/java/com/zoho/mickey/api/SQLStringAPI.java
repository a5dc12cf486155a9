// Stand-in for the persistence framework's SQLStringAPI: adds a row window to SELECT text for the configured database.
package com.zoho.mickey.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;

public class SQLStringAPI {

    private static final SQLStringAPI INSTANCE = new SQLStringAPI();

    private SQLStringAPI() {
    }

    public static SQLStringAPI getInstance() {
        return INSTANCE;
    }

    /** The statement limited to the range, in the SQL of the database RelationalAPI is set to. */
    public String getSQLForSelectWithRange(String selectSQL, Range range) {
        return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForSelectWithRange(selectSQL, range);
    }
}
