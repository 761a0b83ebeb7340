/*
 * Registers the driver with DriverManager when the class loads, claims URLs that start with
 * "jdbc:json:" in any letter case, and opens each accepted one as a ConnectionBase built with a
 * JSONJDBCClassFactory. getPropertyInfo parses the URL together with the given properties through
 * ConnectionBase.parseUrl. It then reports every PROPERTIES entry with its current value, marking
 * only URI as required and offering the rest of each row as its choices.
 */
package cdata.jdbc.json;

import LanlaDor.ConnectionBase;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for "jdbc:json:Name=value;..." URLs (registered through META-INF/services/java.sql.Driver).
 */
public class JSONDriver implements Driver {
    /** The connection properties the engine reads, with their choices where there are some. */
    private static final String[][] PROPERTIES = {
            {"URI"}, {"DataModel", "DOCUMENT", "FLATTENEDDOCUMENTS", "RELATIONAL"}, {"JSONPath"}, {"JSONFormat", "JSON", "JSONRows", "LDJSON"},
            {"RowScanDepth"}, {"Location"}, {"TableIdentificationOptions"}, {"Verbosity"}, {"QueryPassthrough", "true", "false"},
            {"UpperCaseIdentifiers", "true", "false"}, {"Culture"}};

    static {
        try {
            DriverManager.registerDriver(new JSONDriver());
        } catch (SQLException e) {
            // A failed registration aborts class initialization, so the driver never half-loads.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * regionMatches with ignoreCase compares the first 10 characters, so "JDBC:JSON:URI=x" is
     * accepted while null or any shorter string is rejected.
     */
    public boolean acceptsURL(String url) { return url != null && url.regionMatches(true, 0, "jdbc:json:", 0, 10); }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for a foreign URL follows the Driver contract and lets DriverManager try
        // the next registered driver.
        return acceptsURL(url) ? new ConnectionBase(url, info, new JSONJDBCClassFactory()) : null;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // A null URL is parsed as an empty string, so only the Properties contribute values.
        Properties given = ConnectionBase.parseUrl(url == null ? "" : url, info);
        DriverPropertyInfo[] result = new DriverPropertyInfo[PROPERTIES.length];
        for (int i = 0; i < PROPERTIES.length; i++) {
            result[i] = new DriverPropertyInfo(PROPERTIES[i][0], given.getProperty(PROPERTIES[i][0]));
            result[i].required = i == 0;
            // For the row {"DataModel", "DOCUMENT", "FLATTENEDDOCUMENTS", "RELATIONAL"} the
            // choices become the three values after the name; one-element rows get no choices.
            if (PROPERTIES[i].length > 1)
                result[i].choices = java.util.Arrays.copyOfRange(PROPERTIES[i], 1, PROPERTIES[i].length);
        }
        return result;
    }

    public int getMajorVersion() { return 23; }
    public int getMinorVersion() { return 0; }
    public boolean jdbcCompliant() { return false; }
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
