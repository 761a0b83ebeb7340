/*
 * Presents the rows of a ResultSetData as a JDBC ResultSet that moves forward one row at a time
 * and cannot be changed. next advances the data and counts rows, and stops at the owning
 * statement's max-rows limit. Each getter reads the current row's raw value through getValue,
 * which checks the cursor state and records wasNull, and then converts that value, which may be
 * text or an already typed object, to what the caller asked for. Numeric getters share getNumber,
 * date and time getters share getInstant, and each label overload first resolves the name with
 * findColumn. Scrolling, updating and large-object access throw SQLFeatureNotSupportedException.
 */
package LanlaDor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only result over a ResultSetData. Values are read as they come (strings or typed
 * values) and converted to what each getter asks for; getObject converts by the column's SQL type.
 */
public class ResultSetBase implements ResultSet {
    /** Dates, times and date-times in ISO form, with 'T' or a space, with or without an offset. */
    private static final DateTimeFormatter DATE_TIME = new DateTimeFormatterBuilder()
            .optionalStart().append(DateTimeFormatter.ISO_LOCAL_DATE).optionalEnd()
            .optionalStart().appendLiteral('T').optionalEnd()
            .optionalStart().append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd()
            .optionalStart().appendOffsetId().optionalEnd().toFormatter();

    /**
     * The row source: getOwner supplies the statement, and getColumns supplies the column list
     * used for index checks, getObject's type lookup and findColumn.
     */
    private final ResultSetData data;
    /**
     * Used only by getMetaData, whose factory builds the metadata object.
     */
    private final ConnectionBase connection;
    /**
     * Taken from data.getOwner() and may be null; when null there is no max-rows limit, close
     * notifies no one, and getHoldability falls back to HOLD_CURSORS_OVER_COMMIT.
     */
    private final StatementBase statement;
    /**
     * Count of rows that next has reached, 0 before the first successful call; the call that finds
     * the end does not increment it, so after three rows and a failed next it stays 3 while getRow
     * reports 0.
     */
    private int row;
    /**
     * Only stored and returned; nothing in this class reads it when fetching rows.
     */
    private int fetchSize;
    /**
     * Once true it stays true, so later next calls return false without asking the data for more
     * rows.
     */
    private boolean afterLast;
    private boolean closed;
    /**
     * Set by every read through getValue, so it describes the last column read, including the
     * reads getObject makes internally.
     */
    private boolean wasNull;

    /**
     * The statement comes from the data rather than from a parameter; the constructor is
     * protected, so instances are made by subclasses or by code in this package.
     */
    protected ResultSetBase(ResultSetData data, ConnectionBase connection) throws SQLException {
        this.data = data;
        this.connection = connection;
        this.statement = data.getOwner();
    }

    @Override
    public boolean next() throws SQLException {
        check();
        // A missing statement or a max-rows value of 0 or less means no limit.
        int maxRows = statement == null ? 0 : statement.getMaxRows();
        try {
            // The order of the short-circuit matters: a finished cursor or a reached limit skips
            // data.next(), so with maxRows 2 the third call returns false after only two rows and
            // the data is not advanced further. Any exception from the data, checked or not, is
            // turned into an SQLException by ErrorUtils.
            afterLast = afterLast || (maxRows > 0 && row >= maxRows) || !data.next();
        } catch (Exception e) {
            throw ErrorUtils.getSQLException(e);
        }
        // The row count grows only when a row was actually reached.
        if (!afterLast)
            row++;
        return !afterLast;
    }

    @Override
    public void close() throws SQLException {
        // Closing twice is allowed and tells the statement only once; closed is set before the
        // callback, so a callback that calls close again returns at once.
        if (closed)
            return;
        closed = true;
        if (statement != null)
            statement.resultSetClosed(this);
    }

    public boolean isClosed() { return closed; }

    private void check() throws SQLException {
        // next, findColumn, getValue and getMetaData call this first, so their use after close
        // fails with this message; the cursor-state getters further down do not call it and still
        // answer.
        if (closed)
            throw new SQLException("The result set is closed");
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // A closed result fails here, before the search, so every label-based getter also fails on
        // a closed result.
        check();
        ColumnInfo[] columns = data.getColumns();
        // Names are compared ignoring case and the first match wins: for columns id and Name,
        // "NAME" gives 2; a name that matches nothing throws instead of returning 0.
        for (int i = 0; i < columns.length; i++)
            if (columns[i].getColumnName().equalsIgnoreCase(columnLabel))
                return i + 1;
        throw new SQLException("Invalid column name: " + columnLabel);
    }

    /** The value of a column (1-based) of the current row; remembers whether it was null. */
    private Object getValue(int columnIndex) throws SQLException {
        check();
        // Row 0 means next has not yet returned true; afterLast means it has returned false.
        if (row == 0 || afterLast)
            throw new SQLException("The result set has no current row");
        // Indexes are 1-based and must lie within the column count: with three columns, only 1 to
        // 3 are accepted.
        if (columnIndex < 1 || columnIndex > data.getColumns().length)
            throw new SQLException("Invalid column index: " + columnIndex);
        // Converts the JDBC 1-based index to the data's 0-based position, so column 1 is value 0.
        Object value = data.getValue(columnIndex - 1);
        wasNull = value == null;
        return value;
    }

    private Number getNumber(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // Number values pass through with their own class, and null stays null so callers can tell
        // SQL NULL from 0.
        if (value == null || value instanceof Number)
            return (Number) value;
        // Boolean true gives 1 and false gives 0, as Integer values.
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        try {
            // Any other value is parsed from its trimmed string form, so " 12.50 " gives 12.50
            // with scale 2; text that is not a number is reported with SQLState 22018.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new SQLException("Cannot convert '" + value + "' to a number", "22018", e);
        }
    }

    /** A number, 0 for SQL NULL. */
    private Number number(int columnIndex) throws SQLException {
        Number n = getNumber(columnIndex);
        // The primitive getters use this, so a NULL column reads as 0; wasNull has already been
        // set by getValue, which is how callers tell the two apart.
        return n == null ? 0 : n;
    }

    /** A date, time or date-time value; one without an offset is read in the calendar's zone. */
    private Timestamp getInstant(int columnIndex, Calendar cal) throws SQLException {
        Object value = getValue(columnIndex);
        // Timestamp is tested before java.util.Date because it is a subclass and would otherwise
        // lose its nanosecond part through getTime.
        if (value == null || value instanceof Timestamp)
            return (Timestamp) value;
        if (value instanceof java.util.Date)
            return new Timestamp(((java.util.Date) value).getTime());
        try {
            // Every space becomes 'T', so a date and time separated by a space parse like the ISO
            // 'T' form; all four parts of DATE_TIME are optional, so a bare date or a bare time
            // also parses.
            TemporalAccessor t = DATE_TIME.parse(value.toString().trim().replace(' ', 'T'));
            LocalDate date = t.query(TemporalQueries.localDate());
            LocalTime time = t.query(TemporalQueries.localTime());
            // A missing date part falls back to the epoch day and a missing time to midnight, so
            // the text "10:30" becomes 10:30 on the epoch day.
            LocalDateTime local = LocalDateTime.of(date == null ? LocalDate.EPOCH : date, time == null ? LocalTime.MIDNIGHT : time);
            ZoneOffset offset = t.query(TemporalQueries.offset());
            // An offset in the text wins, then the calendar's zone, then the JVM default:
            // "10:30+02:00" ignores any calendar, while "10:30" with a UTC calendar is read as
            // 10:30 UTC.
            ZoneId zone = offset != null ? offset : cal != null ? cal.getTimeZone().toZoneId() : ZoneId.systemDefault();
            return Timestamp.from(local.atZone(zone).toInstant());
        } catch (DateTimeParseException e) {
            // Text that fits none of the optional ISO forms is reported with SQLState 22007.
            throw new SQLException("Cannot convert '" + value + "' to a date or time", "22007", e);
        }
    }

    public boolean wasNull() { return wasNull; }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // BigDecimal uses toPlainString so a value of 1E+3 reads as "1000"; every other value uses
        // toString, so a Boolean gives "true" or "false".
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // Any nonzero number is true, so 0.5 gives true and 0 gives false.
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        // Text is true only when, after trimming, it is "true" in any case or exactly "1"; other
        // text, such as "yes" or "1.0", and NULL give false.
        return value != null && (value.toString().trim().equalsIgnoreCase("true") || value.toString().trim().equals("1"));
    }

    /**
     * Narrowing follows Number's conversion methods: fractions are dropped and out-of-range values
     * keep only their low bits, so getInt on "2.9" gives 2 and getByte on 300 gives 44.
     */
    public byte getByte(int columnIndex) throws SQLException { return number(columnIndex).byteValue(); }
    public short getShort(int columnIndex) throws SQLException { return number(columnIndex).shortValue(); }
    public int getInt(int columnIndex) throws SQLException { return number(columnIndex).intValue(); }
    public long getLong(int columnIndex) throws SQLException { return number(columnIndex).longValue(); }
    /**
     * Float and double results come from the Number's own conversion, so a BigDecimal with more
     * digits than the type holds is rounded to the nearest representable value.
     */
    public float getFloat(int columnIndex) throws SQLException { return number(columnIndex).floatValue(); }
    public double getDouble(int columnIndex) throws SQLException { return number(columnIndex).doubleValue(); }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Number n = getNumber(columnIndex);
        // Other Number classes go through their string form, so a Double 0.1 becomes exactly 0.1
        // rather than its binary expansion, and the Integer made from a Boolean becomes 1.
        return n == null || n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(columnIndex);
        // HALF_UP rounding: with scale 2, 2.345 gives 2.35 and 2.344 gives 2.34; a smaller scale
        // never fails because rounding is allowed.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // A byte[] value is returned as it is; any other value is encoded as UTF-8 from toString,
        // not from getString.
        return value == null || value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        Timestamp value = getInstant(columnIndex, cal);
        // The Date carries the instant's full millisecond value; the time of day is not cleared.
        return value == null ? null : new Date(value.getTime());
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        Timestamp value = getInstant(columnIndex, cal);
        // Likewise the Time keeps the date part of the instant's millisecond value.
        return value == null ? null : new Time(value.getTime());
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return getInstant(columnIndex, cal); }
    /**
     * Without a calendar, text without an offset is read in the JVM default zone.
     */
    public Date getDate(int columnIndex) throws SQLException { return getDate(columnIndex, null); }
    public Time getTime(int columnIndex) throws SQLException { return getTime(columnIndex, null); }
    public Timestamp getTimestamp(int columnIndex) throws SQLException { return getInstant(columnIndex, null); }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        // The text is encoded as US-ASCII, so characters outside ASCII become '?'; SQL NULL gives
        // null rather than an empty stream.
        return value == null ? null : new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        byte[] value = getBytes(columnIndex);
        // Reads the bytes getBytes gives, so text columns stream their UTF-8 encoding.
        return value == null ? null : new ByteArrayInputStream(value);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        // The reader is built over the same string getString returns, so BigDecimal values appear
        // in plain form here too.
        return value == null ? null : new StringReader(value);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        try {
            // The text is given to java.net.URL unchanged; a malformed value is wrapped with the
            // original exception kept as the cause.
            return value == null ? null : new URL(value);
        } catch (MalformedURLException e) {
            throw new SQLException("Not a URL: " + value, e);
        }
    }

    /** The value as the Java class of the column's SQL type. */
    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // This read checks the cursor and sets wasNull; the getter chosen below reads the same
        // value again.
        if (getValue(columnIndex) == null)
            return null;
        // Types not listed, such as VARCHAR or any other code, come back as String through
        // getString; an INTEGER column holding the text "42" gives Integer 42, and text that does
        // not parse throws from getNumber.
        switch (data.getColumns()[columnIndex - 1].getDataType()) {
            case Types.INTEGER: return getInt(columnIndex);
            case Types.BIGINT: return getLong(columnIndex);
            case Types.DOUBLE: return getDouble(columnIndex);
            case Types.DECIMAL: return getBigDecimal(columnIndex);
            case Types.BOOLEAN: return getBoolean(columnIndex);
            case Types.DATE: return getDate(columnIndex);
            case Types.TIME: return getTime(columnIndex);
            case Types.TIMESTAMP: return getTimestamp(columnIndex);
            default: return getString(columnIndex);
        }
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Each listed class maps to its matching getter, with primitives boxed; any other class
        // falls through to getObject(columnIndex) and its SQL-type mapping.
        Object value = type == String.class ? getString(columnIndex) : type == Integer.class ? getInt(columnIndex)
                : type == Long.class ? getLong(columnIndex) : type == Short.class ? getShort(columnIndex)
                : type == Byte.class ? getByte(columnIndex) : type == Double.class ? getDouble(columnIndex)
                : type == Float.class ? getFloat(columnIndex) : type == BigDecimal.class ? getBigDecimal(columnIndex)
                : type == Boolean.class ? getBoolean(columnIndex) : type == Date.class ? getDate(columnIndex)
                : type == Time.class ? getTime(columnIndex) : type == Timestamp.class ? getTimestamp(columnIndex)
                : type == byte[].class ? getBytes(columnIndex) : getObject(columnIndex);
        // Needed because the primitive getters return 0 for NULL; wasNull from the last read makes
        // a NULL column give null instead of Integer 0 or Boolean false.
        if (wasNull)
            return null;
        // A class without its own getter works only if getObject's result is an instance of it:
        // Object or Number on an INTEGER column pass, while Character on a text column fails here.
        if (!type.isInstance(value))
            throw new SQLException("Cannot convert column " + columnIndex + " to " + type.getName());
        return type.cast(value);
    }

    /**
     * The type map is ignored; the result is the same as getObject(columnIndex).
     */
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { return getObject(columnIndex); }
    public String getNString(int columnIndex) throws SQLException { return getString(columnIndex); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { return getCharacterStream(columnIndex); }
    /**
     * Each label overload resolves the name with findColumn on every call, which scans the columns
     * in order, and then uses the index overload.
     */
    public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
    public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
    public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
    public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
    public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
    public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
    public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
    public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
    public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
    public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
    public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
    public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
    public URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }
    public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel)); }
    public String getNString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        check();
        // A new metadata object is built on each call by the connection's factory from the data's
        // columns and table information.
        return connection.getFactory().createResultSetMetaData(connection, data.getColumns(), data.getTableInfo());
    }

    /**
     * Returns null when the data had no owning statement.
     */
    public Statement getStatement() { return statement; }
    /**
     * Once past the end, 0 is reported although the row field keeps its count.
     */
    public int getRow() throws SQLException { return afterLast ? 0 : row; }
    public boolean isBeforeFirst() { return row == 0; }
    public boolean isAfterLast() { return afterLast; }
    /**
     * True only while positioned on the first row; after next has returned false it is false even
     * if exactly one row was read.
     */
    public boolean isFirst() throws SQLException { return row == 1 && !afterLast; }
    /**
     * The stored fetch size is only reported back; setting it changes nothing about how rows are
     * read.
     */
    public int getFetchSize() { return fetchSize; }
    public void setFetchSize(int rows) { fetchSize = rows; }
    public int getFetchDirection() { return FETCH_FORWARD; }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Only FETCH_FORWARD is accepted, matching getFetchDirection; any other direction throws.
        if (direction != FETCH_FORWARD)
            throw new SQLFeatureNotSupportedException("The result set is forward-only");
    }

    public int getType() { return TYPE_FORWARD_ONLY; }
    public int getConcurrency() { return CONCUR_READ_ONLY; }
    /**
     * Reports the owning statement's holdability when there is one.
     */
    public int getHoldability() throws SQLException { return statement == null ? HOLD_CURSORS_OVER_COMMIT : statement.getResultSetHoldability(); }
    /**
     * No warnings are collected, so this is always null and clearWarnings has nothing to clear.
     */
    public SQLWarning getWarnings() { return null; }

    @Override
    public void clearWarnings() throws SQLException {
    }

    /**
     * Rows here cannot be changed, inserted or deleted, so these three always answer false.
     */
    public boolean rowUpdated() { return false; }
    public boolean rowInserted() { return false; }
    public boolean rowDeleted() { return false; }
    /**
     * unwrap is left to ErrorUtils; isWrapperFor is true only for types this object is itself an
     * instance of.
     */
    public <T> T unwrap(Class<T> type) throws SQLException { return ErrorUtils.unwrap(this, type); }
    public boolean isWrapperFor(Class<?> type) throws SQLException { return type.isInstance(this); }

    // A forward-only, read-only result: no scrolling, no changes, no large objects.
    public boolean absolute(int row) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Only next moves the cursor, so jumping to the end or back to the start throws instead of
     * repositioning.
     */
    public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The Array, Blob, Clob, NClob, Ref, RowId and SQLXML getters throw whatever the column holds,
     * so such values are read only through getString, getBytes, the stream getters or getObject.
     */
    public Array getArray(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array getArray(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Blob getBlob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Blob getBlob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Clob getClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Clob getClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * No cursor name exists for positioned updates on this result.
     */
    public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob getNClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob getNClob(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Ref getRef(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Ref getRef(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public RowId getRowId(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public RowId getRowId(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * getUnicodeStream throws; getCharacterStream or getAsciiStream give a column's text as a
     * stream instead.
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The end is only known after next has tried and failed to read another row, so whether the
     * current row is last cannot be answered here.
     */
    public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Moving backwards or by relative amounts throws, matching TYPE_FORWARD_ONLY from getType.
     */
    public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean relative(int row) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Every update method from here on throws, matching CONCUR_READ_ONLY from getConcurrency; no
     * value can be written back through this result.
     */
    public void updateArray(int columnIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateArray(String columnLabel, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDate(String columnLabel, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDate(int columnIndex, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDouble(String columnLabel, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateInt(String columnLabel, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateLong(String columnLabel, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateLong(int columnIndex, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int columnIndex, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String columnLabel, NClob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Setting a column to NULL is refused in the same way as any other update.
     */
    public void updateNull(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNull(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(String columnLabel, Object x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(int columnIndex, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(int columnIndex, Object x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(String columnLabel, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * updateRow throws, like insertRow and deleteRow above, which is why rowUpdated, rowInserted
     * and rowDeleted can always answer false.
     */
    public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTime(String columnLabel, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The last update overload likewise throws, so no write path exists anywhere in this class.
     */
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
