// Stand-in for the database layer's RelationalAPI: JDBC connections to the database set by system properties.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Settings (system properties): deluge.db.url (a JDBC URL), deluge.db.user, deluge.db.password and
 * deluge.db.type (mysql, postgres or mssql; by default taken from the URL, else mysql). The JDBC
 * driver for the URL must be on the class path.
 */
public class RelationalAPI {

    public static final String URL_PROPERTY = "deluge.db.url";
    public static final String USER_PROPERTY = "deluge.db.user";
    public static final String PASSWORD_PROPERTY = "deluge.db.password";
    public static final String TYPE_PROPERTY = "deluge.db.type";

    private static volatile RelationalAPI instance;

    private final String url;
    private final DBAdapter dbAdapter;

    private RelationalAPI(String url, String dbType) {
        this.url = url;
        this.dbAdapter = new DBAdapter(dbType);
    }

    /** Reads the settings on first use; later changes to them are not seen. */
    public static RelationalAPI getInstance() {
        if (instance == null) {
            synchronized (RelationalAPI.class) {
                if (instance == null) {
                    String url = System.getProperty(URL_PROPERTY);
                    instance = new RelationalAPI(url, dbType(url, System.getProperty(TYPE_PROPERTY)));
                }
            }
        }
        return instance;
    }

    private static String dbType(String url, String type) {
        if (type != null && !type.isEmpty()) {
            return type.toLowerCase();
        }
        if (url != null && url.startsWith("jdbc:postgresql:")) {
            return DBAdapter.POSTGRES;
        }
        if (url != null && url.startsWith("jdbc:sqlserver:")) {
            return DBAdapter.MSSQL;
        }
        return DBAdapter.MYSQL;
    }

    /** A new connection; the caller closes it. */
    public Connection getConnection() throws SQLException {
        if (url == null || url.isEmpty()) {
            throw new SQLException("No database is set: system property " + URL_PROPERTY + " is empty");
        }
        return DriverManager.getConnection(url, System.getProperty(USER_PROPERTY),
                System.getProperty(PASSWORD_PROPERTY));
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }
}
