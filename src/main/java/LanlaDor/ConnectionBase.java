/*
 * Adapts the engine to java.sql.Connection. The constructor merges the URL's pairs into the given
 * properties, opens a JsonConnection on them with a QueryEngine over it, and takes catalog and
 * schema from the engine. Statements come from the JdbcClassFactory and are registered in a weak
 * set, so close can close those still reachable before it closes the engine. execute runs SQL
 * through the QueryEngine. It and every factory method first check that the connection is open,
 * while most other settings are only stored in fields.
 */
package LanlaDor;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JDBC connection over the engine's JsonConnection and QueryEngine. The URL is "jdbc:json:" followed by
 * Name=value pairs separated by ';' (a value may be quoted with ' or "); they join the given properties.
 * Each statement takes effect at once: auto-commit is always on and there are no transactions.
 */
public class ConnectionBase implements Connection {
    /**
     * Name, then '=', then a double- or single-quoted value (which may hold ';') or a bare value
     * up to the next ';'. For example "URI=people.json; Format = 'x;y'" gives URI and people.json,
     * then Format and 'x;y', whose quotes parseUrl strips; a name can hold neither '=' nor ';'.
     */
    private static final Pattern PROPERTY = Pattern.compile("\\s*([^=;]+?)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^;]*)(;|$)");

    private final String url;
    private final JdbcClassFactory factory;
    private final JsonConnection engine;
    private final QueryEngine queryEngine;
    /**
     * Keys are weak, so a statement no longer referenced elsewhere drops out of the set and is not
     * kept alive by the connection.
     */
    private final Set<Statement> statements = Collections.newSetFromMap(new WeakHashMap<>());
    private final Properties clientInfo = new Properties();
    /**
     * Only stored and returned; nothing here applies it.
     */
    private Map<String, Class<?>> typeMap = new HashMap<>();
    /**
     * Built by the factory on the first getMetaData call and reused after that.
     */
    private DatabaseMetaData metaData;
    private String catalog;
    private String schema;
    private boolean readOnly;
    private boolean closed;
    /**
     * The default for the overloads that take no holdability argument; setHoldability changes it
     * for statements made later.
     */
    private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    /**
     * Only stored; it is not passed to the engine.
     */
    private int networkTimeout;

    public ConnectionBase(String url, Properties info, JdbcClassFactory factory) throws SQLException {
        this.url = url;
        this.factory = factory;
        // The URL must be parsed before the engine opens, since the engine gets the merged
        // properties; the QueryEngine and the catalog and schema all need the engine, so they
        // follow it.
        this.engine = new JsonConnection(parseUrl(url, info));
        this.queryEngine = new QueryEngine(engine);
        this.catalog = engine.getCatalog();
        this.schema = engine.getSchema();
    }

    /** The given properties, then the URL's Name=value pairs (with or without the "jdbc:json:" start). */
    public static Properties parseUrl(String url, Properties info) {
        Properties properties = new Properties();
        // The given properties go in first, so a URL pair replaces a given property of exactly the
        // same name; Properties keys are case-sensitive, so "uri" and "URI" stay as two keys.
        if (info != null)
            properties.putAll(info);
        // The prefix test ignores case and covers all 10 characters of "jdbc:json:"; a string
        // without the prefix is parsed whole.
        Matcher m = PROPERTY.matcher(url.regionMatches(true, 0, "jdbc:json:", 0, 10) ? url.substring(10) : url);
        while (m.find()) {
            // Trimming removes spaces around a bare value; a quoted value keeps its inner spaces,
            // so "' a '" gives " a ".
            String value = m.group(2).trim();
            // Only the first character decides quoting, and a single character is never treated as
            // quoted, so a lone ' stays as it is.
            boolean quoted = value.length() > 1 && (value.charAt(0) == '"' || value.charAt(0) == '\'');
            properties.setProperty(m.group(1), quoted ? value.substring(1, value.length() - 1) : value);
        }
        return properties;
    }

    public JdbcClassFactory getFactory() { return factory; }
    public JsonConnection getEngine() { return engine; }
    public String getUrl() { return url; }

    /**
     * Called first by execute and by every factory and metadata method; close does not call it, so
     * closing twice is allowed.
     */
    private void check() throws SQLException {
        if (closed)
            throw new SQLException("The connection is closed");
    }

    /** Runs SQL text with the values of its ? markers; the engine's errors become SQLExceptions. */
    public Cursor execute(String sql, Object[] parameters) throws SQLException {
        check();
        // Every Exception, checked ones included, goes through ErrorUtils.getSQLException, so
        // callers see only SQLException.
        try {
            return queryEngine.execute(sql, parameters);
        } catch (Exception e) {
            throw ErrorUtils.getSQLException(e);
        }
    }

    private <T extends Statement> T open(T statement) {
        statements.add(statement);
        return statement;
    }

    /**
     * Both overloads give a forward-only, read-only statement with the connection's current
     * holdability.
     */
    public Statement createStatement() throws SQLException { return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability); }
    public Statement createStatement(int type, int concurrency) throws SQLException { return createStatement(type, concurrency, holdability); }

    @Override
    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
        check();
        return open(factory.createStatement(this, type, concurrency, holdability));
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        return prepareStatement(sql, type, concurrency, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
        return prepare(sql, type, concurrency, holdability, Statement.NO_GENERATED_KEYS);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return prepare(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        // Any non-empty array asks for generated keys; which columns were named is not passed on,
        // and an empty array means none.
        return prepareStatement(sql, columnIndexes.length > 0 ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return prepareStatement(sql, columnNames.length > 0 ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
    }

    /**
     * The one path for every prepareStatement overload, so the open check and registration happen
     * once for each.
     */
    private PreparedStatement prepare(String sql, int type, int concurrency, int holdability, int autoGeneratedKeys) throws SQLException {
        check();
        return open(factory.createPreparedStatement(sql, this, type, concurrency, holdability, autoGeneratedKeys));
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { return prepareCall(sql, type, concurrency, holdability); }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException {
        check();
        return open(factory.createCallableStatement(sql, this, type, concurrency, holdability));
    }

    /**
     * A closed connection raises even when the metadata was already built.
     */
    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        check();
        if (metaData == null)
            metaData = factory.createDatabaseMetaData(this);
        return metaData;
    }

    /**
     * No translation: the text is returned unchanged.
     */
    public String nativeSQL(String sql) { return sql; }

    /** Runs the engine's connection test (sys_connect). */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        // The timeout is only checked for sign; it does not bound the script run.
        if (timeout < 0)
            throw new SQLException("The timeout cannot be negative");
        try {
            // The script runs even after close; a successful run still reports false when the
            // connection is closed, and any exception from the script means false.
            engine.runScript("SYS_CONNECT.RSD", "GET", new Row(), null);
            return !closed;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void close() throws SQLException {
        // A second close returns at once.
        if (closed)
            return;
        // Iterates over a copy of the set; statements close before the flag is set and before the
        // engine closes.
        for (Statement statement : new ArrayList<>(statements))
            statement.close();
        closed = true;
        engine.close();
    }

    public boolean isClosed() { return closed; }
    /**
     * The executor is ignored: abort closes at once on the caller's thread.
     */
    public void abort(Executor executor) throws SQLException { close(); }
    public boolean getAutoCommit() { return true; }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        check();
        // Turning auto-commit on is accepted and changes nothing; turning it off always raises.
        if (!autoCommit)
            throw new SQLFeatureNotSupportedException("Transactions are not supported");
    }

    /**
     * With no transactions these only require an open connection; the isolation level passed in is
     * ignored.
     */
    public void commit() throws SQLException { check(); }
    public void rollback() throws SQLException { check(); }
    public int getTransactionIsolation() { return TRANSACTION_NONE; }
    public void setTransactionIsolation(int level) throws SQLException { check(); }
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public String getCatalog() { return catalog; }
    public void setCatalog(String catalog) { this.catalog = catalog; }
    public String getSchema() { return schema; }
    public void setSchema(String schema) { this.schema = schema; }
    public int getHoldability() { return holdability; }
    public void setHoldability(int holdability) { this.holdability = holdability; }
    public Map<String, Class<?>> getTypeMap() { return typeMap; }
    public void setTypeMap(Map<String, Class<?>> map) { typeMap = map; }
    public String getClientInfo(String name) throws SQLException { return clientInfo.getProperty(name); }
    /**
     * A copy, so changes the caller makes do not reach the stored client info.
     */
    public Properties getClientInfo() throws SQLException { return (Properties) clientInfo.clone(); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { clientInfo.setProperty(name, value); }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // Replaces every entry rather than adding to them.
        clientInfo.clear();
        clientInfo.putAll(properties);
    }

    public int getNetworkTimeout() { return networkTimeout; }
    public void setNetworkTimeout(Executor executor, int milliseconds) { networkTimeout = milliseconds; }
    /**
     * No warnings are collected, so this is always null.
     */
    public SQLWarning getWarnings() { return null; }

    @Override
    public void clearWarnings() throws SQLException {
    }

    public <T> T unwrap(Class<T> type) throws SQLException { return ErrorUtils.unwrap(this, type); }
    /**
     * True only when this object is an instance of the type.
     */
    public boolean isWrapperFor(Class<?> type) throws SQLException { return type.isInstance(this); }

    // No transactions, no large or structured objects.
    public Savepoint setSavepoint() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Savepoint setSavepoint(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void rollback(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Clob createClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Blob createBlob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob createNClob() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML createSQLXML() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
