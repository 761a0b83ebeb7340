/*
 * Serves connection settings from a table of request headers, implementing only the parts of
 * SettingsSource that header lookups can answer. Values are read through getHeader, which
 * lowercases the name, so the table's keys must already be lowercase to be found. getBoolean and
 * getInt parse header text. getReadSettings and getWriteSettings build LocaleUtils objects from
 * those lookups once and cache them. Many other members throw, return null or return the default,
 * so callers can count only on header access, the owner's connection settings and the two locale
 * builders.
 */
package LanlaDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class HeaderSettings
    implements SettingsSource
{
    /**
     * Maps header name to value. putHeaderIfAbsent only stores lowercase names, and Hashtable
     * rejects null keys and null values with NullPointerException.
     */
    private Hashtable headers = new Hashtable();
    /**
     * May be null, in which case getOwnerSettings returns null instead of consulting it.
     */
    private JsonConnection owner;
    /**
     * Built on the first call to getReadSettings and reused afterwards, so headers changed later
     * never reach it; writeSettings below is cached the same way.
     */
    private LocaleUtils readSettings;
    private LocaleUtils writeSettings;

    public HeaderSettings(Hashtable headers, JsonConnection owner)
    {
        // The caller's table is kept as is rather than copied, so headers added through
        // putHeaderIfAbsent also appear in the caller's table, and the other way round.
        this.headers = headers;
        this.owner = owner;
    }
    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public List<String> getHeaderNames()
    {
        // Names come back exactly as stored, in Hashtable enumeration order, which is not
        // insertion order.
        List<String> headerNames = new ArrayList();
        Enumeration<String> keys = this.headers.keys();
        while(keys.hasMoreElements()) {
            headerNames.add(keys.nextElement());
        }
        return headerNames;
    }

    @Override
    public MetadataProvider getMetadataProvider()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public MetadataProvider getCachedMetadataProvider()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public QueryEngine getQueryEngine()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public DataReader getReader(boolean defaultToMarks)
        throws Exception
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String getHeader(String headerName)
    {
        // Only the lookup name is lowercased, so getHeader("ReportsGMTTime") finds the key
        // reportsgmttime. A null name throws NullPointerException from toLowerCase.
        return (String)headers.get(headerName.toLowerCase());
    }

    @Override
    public void putHeaderIfAbsent(String headerName, String headerValue)
        throws Exception
    {
        // The first value wins: a call with "Accept" after "accept" was stored leaves the old
        // value in place, since both map to the same lowercase key.
        if(!headers.containsKey(headerName.toLowerCase())) {
            headers.put(headerName.toLowerCase(), headerValue);
        }
    }

    @Override
    public TableMetadata[] getTableMetadata(String catalog, String schema, String table)
        throws Exception
    {
        throw new Exception("Not implemented");
    }

    @Override
    public TableMetadata[] getIndexMetadata(String catalog, String schema, String table)
        throws Exception
    {
        throw new Exception("Not implemented");
    }

    @Override
    public ColumnInfo[] getColumnInfo(String catalog, String schema, String table)
        throws Exception
    {
        throw new Exception("Not implemented");
    }

    @Override
    public Object getSetting(ConfigKeys key)
    {
        // Returns null for every key, as findSetting does.
        return null;
    }

    /**
     * The listener is discarded, so no change notices are ever sent.
     */
    @Override
    public void setListener(SettingsListener listener)
    {

    }

    @Override
    public SettingEntry findSetting(ObjectReference key)
    {
        return null;
    }

    @Override
    public Session getSession()
        throws Exception
    {
       throw new RuntimeException("Not implemented");
    }

    @Override
    public Dialect getDialect()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public ErrorHandler getErrorHandler()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public CacheProvider getCacheProvider()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Object getSettingByClass(Class cls)
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void logMessage(int loggerNum, LogCategory category, String msg, Object... params)
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Hashtable<String, TableInfo> getTables(ObjectReference cat)
        throws Exception
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public SettingsReader getSettingsReader()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public int getCount()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public ProviderCapabilities getCapabilities()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void validate()
        throws JsonException
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public ConnectionSettings getOwnerSettings()
    {
        // Without an owner there are no connection settings to return.
        if(owner == null) {
            return null;
        }
        return owner.getConnectionSettings();
    }

    @Override
    public LocaleUtils getReadSettings()
    {
        if(readSettings == null) {
            readSettings = LocaleUtils.factory.create();
            readSettings.setUseGmtForDates(getBoolean("UseGMTForDates", false));
            // On the read side, convertdatetimetogmt drives setConvertDateTimeToGmt and
            // ReportsGMTTime drives setConvertDateTimeFromGmt. getWriteSettings pairs them the
            // other way round and defaults ReportsGMTTime to true.
            readSettings.setConvertDateTimeToGmt(getBoolean("convertdatetimetogmt", false));
            readSettings.setConvertDateTimeFromGmt(getBoolean("ReportsGMTTime", false));
            try {
                // If the locale cannot be resolved, the exception is dropped and whatever locale
                // the factory supplied stays in place.
                readSettings.setLocale(LocaleUtils.localeOf("Current"));
            } catch (Exception e) {
                //ignore
            }
            String fmt = getHeader("DateTimeStringFormat");
            // A missing header and an empty one both fall back to the default pattern; the same
            // holds for the date and time formats below.
            if(StringUtil.isEmpty(fmt))
                fmt = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
            readSettings.setDateTimeFormat(fmt);
            fmt = getHeader("DateStringFormat");
            if(StringUtil.isEmpty(fmt))
                fmt = "yyyy-MM-dd";
            readSettings.setDateFormat(fmt);
            fmt = getHeader("TimeStringFormat");
            if(StringUtil.isEmpty(fmt))
                fmt = "HH:mm:ss.fff";
            readSettings.setTimeFormat(fmt);
            // The read side gets no preferred formats, unlike getWriteSettings.
            readSettings.setPreferredFormats(new String[0]);
            readSettings.setSide(LocaleUtils.Side.Client);
            readSettings.setBooleanAsBit(Boolean.valueOf(getBoolean("BooleanAsBit", false)));
        }
        return readSettings;
    }

    @Override
    public LocaleUtils getWriteSettings()
    {
        if(writeSettings == null) {
            writeSettings = LocaleUtils.factory.create();
            writeSettings.setUseGmtForDates(getBoolean("UseGMTForDates", false));
            writeSettings.setConvertDateTimeFromGmt(getBoolean("convertdatetimetogmt", false));
            writeSettings.setConvertDateTimeToGmt(getBoolean("ReportsGMTTime", true));
            // This is always a one-element array; when PreferredDateFormats is absent, that
            // element is null.
            writeSettings.setPreferredFormats(new String[] { getHeader("PreferredDateFormats") });
            // Only the full date-time pattern can come from a header here; the date pattern is
            // fixed to yyyy-MM-dd.
            if(!StringUtil.isEmpty(getHeader("SourceDatetimeStringFormat"))) {
                writeSettings.setDateTimeFormat(getHeader("SourceDatetimeStringFormat"));
            } else {
                writeSettings.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
            }
            writeSettings.setDateFormat("yyyy-MM-dd");
            writeSettings.setReplaceInvalidDates(getBoolean("replaceinvaliddateswithnull", false));
            writeSettings.setReplaceInvalidTypes(getBoolean("ReplaceInvalidTypesWithNull", false));
            writeSettings.setSide(LocaleUtils.Side.Server);
            // The scale defaults to 3 when the header is missing or not a number.
            writeSettings.setTimestampScale(getInt("defaulttimestampscale", 3));
            // An absent EmptyDateValue header yields null through valueOrDefault's default
            // argument.
            writeSettings.setEmptyDateValue(StringUtil.valueOrDefault(getHeader("EmptyDateValue"), null));
        }
        return writeSettings;
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue)
    {
        // A header that is missing or fails to parse yields defaultValue, whether toBoolean
        // handles it or throws.
        try {
            return StringUtil.toBoolean(getHeader(name), defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    @Override
    public int getInt(String name, int defaultValue)
    {
        try {
            return StringUtil.toInt(getHeader(name), defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    @Override
    public Object getValue(ConfigKeys key)
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String getString(ConfigKeys key, String defaultValue)
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String[] getStrings(ConfigKeys key, String[] defaultValue)
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public boolean getBoolean(ConfigKeys key, boolean defaultValue)
    {
        // Ignores the key and always returns defaultValue, unlike the String overload, which reads
        // a header.
        return defaultValue;
    }

    @Override
    public int getInt(ConfigKeys key, int defaultValue)
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public String getPrefix()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public SchemaInfo getSchemaInfo()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void setInt(String name, int value)
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void handleError(Exception ex, int rCode)
    {
        throw new RuntimeException("Not implemented");
    }

}
