/*
 * Creates a pooled connection per request by checking the configured URL's "jdbc:json:" prefix,
 * putting any given user and password into connection properties, and wrapping a new driver
 * connection in a JSONPooledConnection. The log writer and login timeout are only stored and
 * returned; they are not passed to the driver.
 */
package cdata.jdbc.json;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/** Hands out pooled connections, each over a new connection to the URL set with setURL. */
public class JSONConnectionPoolDataSource implements ConnectionPoolDataSource {
    private String url;
    private PrintWriter logWriter;
    private int loginTimeout;

    public String getURL() { return url; }
    public void setURL(String url) { this.url = url; }
    /**
     * Passes nulls, so neither "User" nor "Password" is set.
     */
    public PooledConnection getPooledConnection() throws SQLException { return getPooledConnection(null, null); }

    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        Properties info = new Properties();
        if (user != null)
            info.setProperty("User", user);
        if (password != null)
            info.setProperty("Password", password);
        // The prefix check ignores case, so "JDBC:JSON:..." passes; a null URL is rejected before
        // any connection is attempted.
        if (url == null || !url.regionMatches(true, 0, "jdbc:json:", 0, 10))
            throw new SQLException("The URL must start with jdbc:json: " + url);
        // A fresh JSONDriver and connection are made on each call; nothing is reused between
        // pooled connections.
        return new JSONPooledConnection(new JSONDriver().connect(url, info));
    }

    public PrintWriter getLogWriter() { return logWriter; }
    public void setLogWriter(PrintWriter out) { logWriter = out; }
    public int getLoginTimeout() { return loginTimeout; }
    public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
