/*
 * Contract for a connection's configuration and the collaborators behind it: metadata providers
 * (plain and cached), query engine, reader, dialect, error handler, cache provider and session.
 * Settings can be read by string name or by ConfigKeys constant, and each typed getter takes a
 * default for the absent case. Table, index and column metadata are fetched by catalog, schema and
 * table. isEnabled is the only default method; it routes SettingKey lookups through the ConfigKeys
 * getters, so an implementer supplies only the abstract members.
 */
package LanlaDor;

import java.util.Hashtable;
import java.util.List;

/** A connection's settings and the services behind them. */
public interface SettingsSource {
    String getName();
    String getDescription();
    List<String> getHeaderNames();
    MetadataProvider getMetadataProvider();
    MetadataProvider getCachedMetadataProvider();
    QueryEngine getQueryEngine();
    DataReader getReader(boolean defaultToMarks) throws Exception;
    String getHeader(String headerName);
    void putHeaderIfAbsent(String headerName, String headerValue) throws Exception;
    TableMetadata[] getTableMetadata(String catalog, String schema, String table) throws Exception;
    TableMetadata[] getIndexMetadata(String catalog, String schema, String table) throws Exception;
    ColumnInfo[] getColumnInfo(String catalog, String schema, String table) throws Exception;
    Object getSetting(ConfigKeys key);
    void setListener(SettingsListener listener);
    SettingEntry findSetting(ObjectReference key);
    Session getSession() throws Exception;
    Dialect getDialect();
    ErrorHandler getErrorHandler();
    CacheProvider getCacheProvider();
    Object getSettingByClass(Class cls);
    void logMessage(int loggerNum, LogCategory category, String msg, Object... params);
    Hashtable<String, TableInfo> getTables(ObjectReference cat) throws Exception;
    SettingsReader getSettingsReader();
    int getCount();
    ProviderCapabilities getCapabilities();
    void validate() throws JsonException;
    ConnectionSettings getOwnerSettings();
    LocaleUtils getReadSettings();
    LocaleUtils getWriteSettings();
    boolean getBoolean(String name, boolean defaultValue);
    int getInt(String name, int defaultValue);
    Object getValue(ConfigKeys key);
    String getString(ConfigKeys key, String defaultValue);
    String[] getStrings(ConfigKeys key, String[] defaultValue);
    boolean getBoolean(ConfigKeys key, boolean defaultValue);
    int getInt(ConfigKeys key, int defaultValue);
    String getPrefix();
    SchemaInfo getSchemaInfo();
    void setInt(String name, int value);
    void handleError(Exception ex, int rCode);

    /**
     * Looks up the ConfigKeys entry whose name matches the SettingKey constant; for example,
     * AllowScalarFunctions reads ConfigKeys.AllowScalarFunctions through getBoolean, with the
     * given default.
     */
    default boolean isEnabled(SettingKey key, boolean defaultValue) {
        return getBoolean(ConfigKeys.valueOf(key.name()), defaultValue);
    }
}
