/*
 * Runs a procedure call through the prepared-statement machinery and serves its OUT parameters
 * from the rows it returns. The procedure name is parsed from the SQL the first time metadata is
 * needed, and the engine's column metadata for that name is then cached for the statement's life.
 * Each execute first clears the OUT row; when the base class builds a result set through
 * createResultSet, every row is read, a one-row copy positioned on the first row is kept in out,
 * and a result set over all rows is returned. By-index getters map an index to a parameter name
 * and then to a column of out, and by-name setters map a name to an index, so every getter needs a
 * completed execute.
 */
package cdata.jdbc.json;

import LanlaDor.ColumnInfo;
import LanlaDor.ConnectionBase;
import LanlaDor.Cursor;
import LanlaDor.ErrorUtils;
import LanlaDor.JsonException;
import LanlaDor.ParameterInfo;
import LanlaDor.PreparedStatementBase;
import LanlaDor.ResultSetData;
import LanlaDor.ResultSetMetadata;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calls a procedure script: "{call Name(?,..)}", "{? = call Name(..)}" or "EXEC[UTE] Name @p=?,..". Its rows
 * come back as a JSONSPResultSet; the first row also gives the OUT values. A parameter is known by the
 * name its marker carries, else by the procedure's parameter at the same position.
 */
public class JSONCallableStatement extends PreparedStatementBase implements CallableStatement {
    /**
     * Example: "{? = call dbo.[GetOrders](?)}" gives group 1 "? = ", group 2 "call" and group 3
     * "dbo.[GetOrders]"; the name may hold word characters, dots, brackets and double quotes, and
     * anything after it, such as the argument list, is not matched.
     */
    private static final Pattern PROCEDURE = Pattern.compile("\\s*\\{?\\s*(\\?\\s*=\\s*)?(call|exec|execute)\\s+([\\w.\\[\\]\"]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Resolved once by metadata() and never cleared, so it serves every execute of this statement.
     */
    private ResultSetMetadata metadata;
    /**
     * One-row result set over the first row of the last run; null before the first run and while a
     * new execute is under way.
     */
    private ResultSet out;

    /**
     * No generated keys are requested; the procedure name is parsed only when metadata() first
     * runs.
     */
    public JSONCallableStatement(String sql, ConnectionBase connection, int type, int concurrency, int holdability) throws SQLException {
        super(sql, connection, type, concurrency, holdability, NO_GENERATED_KEYS);
    }

    /** The procedure's inputs and outputs, from its script. */
    private ResultSetMetadata metadata() throws SQLException {
        // The match and the engine lookup happen only while the field is still null; later calls
        // return the cached value.
        if (metadata == null) {
            Matcher m = PROCEDURE.matcher(sql);
            // lookingAt anchors the match at the start but, unlike matches, accepts trailing text,
            // so "call P(?)" and "call P" both pass while "select ..." throws.
            if (!m.lookingAt())
                throw new SQLException("Not a procedure call: " + sql);
            // Strips bracket and quote characters, so "[dbo].\"Orders\"" becomes "dbo.Orders".
            String name = m.group(3).replaceAll("[\\[\\]\"]", "");
            try {
                // Only the part after the last dot is looked up, in the connection's own catalog
                // and schema: "dbo.Orders" becomes "Orders"; with no dot lastIndexOf gives -1 and
                // substring(0) keeps the whole name.
                metadata = connection.getEngine().getColumnMetadata(connection.getCatalog(), connection.getSchema(), name.substring(name.lastIndexOf('.') + 1));
            } catch (JsonException e) {
                // Engine failures reach the caller as SQLException, as every method here declares.
                throw ErrorUtils.getSQLException(e);
            }
        }
        return metadata;
    }

    /**
     * JDBC indexes start at 1 and metadata columns at 0, so with unnamed markers in "{call P(?,
     * ?)}" index 2 takes the name of metadata column 1.
     */
    private String name(int parameterIndex) throws SQLException {
        String name = parameter(parameterIndex).name;
        return name != null ? name : metadata().getColumnName(parameterIndex - 1);
    }

    private int index(String parameterName) throws SQLException {
        String name = parameterName.startsWith("@") ? parameterName.substring(1) : parameterName;
        // Names carried by the statement's own markers are searched first and win over the
        // procedure's parameter list.
        for (int i = 0; i < parameters.size(); i++)
            if (name.equalsIgnoreCase(parameters.get(i).name))
                return i + 1;
        // Calling metadata() in the loop test fills the field before the next line reads metadata
        // directly.
        for (int i = 0; i < metadata().getColumnCount(); i++)
            if (name.equalsIgnoreCase(metadata.getColumnName(i)))
                return i + 1;
        // Reached when the name matches neither a marker nor a procedure parameter.
        throw new SQLException("Unknown parameter: " + parameterName);
    }

    /**
     * Guards every getter: before the first execute, or after an execute that never built a result
     * set, out is null and reads throw.
     */
    private ResultSet out() throws SQLException {
        if (out == null)
            throw new SQLException("The procedure has not been run");
        return out;
    }

    /**
     * findColumn looks the parameter's name up among the procedure's output columns, so a name the
     * rows lack raises SQLException there.
     */
    private int column(int parameterIndex) throws SQLException { return out().findColumn(name(parameterIndex)); }

    /** Reads all the procedure's rows, keeps the first as the OUT values, and returns them all. */
    @Override
    protected ResultSet createResultSet(ResultSetData data) throws SQLException {
        // Drains the base result set into a list so the same rows can back two independent result
        // sets.
        List<Object[]> rows = ResultSetData.rows(super.createResultSet(data));
        ColumnInfo[] columns = data.getColumns();
        // subList keeps at most the first row: 3 rows give subList(0, 1), 0 rows give subList(0,
        // 0), an empty OUT result.
        out = super.createResultSet(new ResultSetData(columns, data.getTableInfo(), new Cursor(columns, rows.subList(0, Math.min(1, rows.size())), -1), this));
        // Moves onto the first row so the getters read it without the caller stepping the cursor;
        // with no rows next() returns false and out is left on no row.
        out.next();
        // The caller's result set covers all rows, the first included, over the same columns and
        // table info as the OUT copy.
        return super.createResultSet(new ResultSetData(columns, data.getTableInfo(), new Cursor(columns, rows, -1), this));
    }

    @Override
    public boolean execute() throws SQLException {
        // Cleared before running so that an execute which fails before a result set is built makes
        // getters throw instead of returning the previous call's values.
        out = null;
        return super.execute();
    }

    /**
     * Built from the script metadata, so non-call SQL throws here just as in metadata().
     */
    public ParameterMetaData getParameterMetaData() throws SQLException { return connection.getFactory().createCallableParameterMetaData(metadata()); }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        // The mode depends on call order: a parameter already given a value becomes IN/OUT, one
        // not yet set becomes OUT.
        ParameterInfo p = parameter(parameterIndex);
        p.mode = p.set ? ParameterMetaData.parameterModeInOut : ParameterMetaData.parameterModeOut;
        // The stored type is kept on the parameter; getters convert with their own type when
        // reading from out.
        p.sqlType = sqlType;
    }

    /**
     * By-index getters go through column(); by-name getters hand the name straight to out, so it
     * must match the output column's label, with no "@" stripping.
     */
    public Array getArray(int parameterIndex) throws SQLException { return out().getArray(column(parameterIndex)); }
    public Array getArray(String parameterName) throws SQLException { return out().getArray(parameterName); }
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException { return out().getBigDecimal(column(parameterIndex)); }
    /**
     * The scale is passed on to out unchanged.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException { return out().getBigDecimal(column(parameterIndex), scale); }
    public BigDecimal getBigDecimal(String parameterName) throws SQLException { return out().getBigDecimal(parameterName); }
    public Blob getBlob(String parameterName) throws SQLException { return out().getBlob(parameterName); }
    public Blob getBlob(int parameterIndex) throws SQLException { return out().getBlob(column(parameterIndex)); }
    public boolean getBoolean(int parameterIndex) throws SQLException { return out().getBoolean(column(parameterIndex)); }
    public boolean getBoolean(String parameterName) throws SQLException { return out().getBoolean(parameterName); }
    public byte getByte(String parameterName) throws SQLException { return out().getByte(parameterName); }
    public byte getByte(int parameterIndex) throws SQLException { return out().getByte(column(parameterIndex)); }
    public byte[] getBytes(int parameterIndex) throws SQLException { return out().getBytes(column(parameterIndex)); }
    public byte[] getBytes(String parameterName) throws SQLException { return out().getBytes(parameterName); }
    public Reader getCharacterStream(String parameterName) throws SQLException { return out().getCharacterStream(parameterName); }
    public Reader getCharacterStream(int parameterIndex) throws SQLException { return out().getCharacterStream(column(parameterIndex)); }
    public Clob getClob(int parameterIndex) throws SQLException { return out().getClob(column(parameterIndex)); }
    public Clob getClob(String parameterName) throws SQLException { return out().getClob(parameterName); }
    public Date getDate(int parameterIndex) throws SQLException { return out().getDate(column(parameterIndex)); }
    public Date getDate(String parameterName) throws SQLException { return out().getDate(parameterName); }
    /**
     * Calendar overloads pass the calendar through to out for the date conversion.
     */
    public Date getDate(String parameterName, Calendar cal) throws SQLException { return out().getDate(parameterName, cal); }
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException { return out().getDate(column(parameterIndex), cal); }
    public double getDouble(int parameterIndex) throws SQLException { return out().getDouble(column(parameterIndex)); }
    public double getDouble(String parameterName) throws SQLException { return out().getDouble(parameterName); }
    public float getFloat(String parameterName) throws SQLException { return out().getFloat(parameterName); }
    public float getFloat(int parameterIndex) throws SQLException { return out().getFloat(column(parameterIndex)); }
    public int getInt(int parameterIndex) throws SQLException { return out().getInt(column(parameterIndex)); }
    public int getInt(String parameterName) throws SQLException { return out().getInt(parameterName); }
    public long getLong(String parameterName) throws SQLException { return out().getLong(parameterName); }
    public long getLong(int parameterIndex) throws SQLException { return out().getLong(column(parameterIndex)); }
    public Reader getNCharacterStream(int parameterIndex) throws SQLException { return out().getNCharacterStream(column(parameterIndex)); }
    public Reader getNCharacterStream(String parameterName) throws SQLException { return out().getNCharacterStream(parameterName); }
    public NClob getNClob(String parameterName) throws SQLException { return out().getNClob(parameterName); }
    public NClob getNClob(int parameterIndex) throws SQLException { return out().getNClob(column(parameterIndex)); }
    public String getNString(String parameterName) throws SQLException { return out().getNString(parameterName); }
    public String getNString(int parameterIndex) throws SQLException { return out().getNString(column(parameterIndex)); }
    /**
     * Type maps and target classes are applied by out, not here.
     */
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException { return out().getObject(column(parameterIndex), map); }
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { return out().getObject(column(parameterIndex), type); }
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException { return out().getObject(parameterName, type); }
    public Object getObject(int parameterIndex) throws SQLException { return out().getObject(column(parameterIndex)); }
    public Object getObject(String parameterName) throws SQLException { return out().getObject(parameterName); }
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException { return out().getObject(parameterName, map); }
    public Ref getRef(int parameterIndex) throws SQLException { return out().getRef(column(parameterIndex)); }
    public Ref getRef(String parameterName) throws SQLException { return out().getRef(parameterName); }
    public RowId getRowId(int parameterIndex) throws SQLException { return out().getRowId(column(parameterIndex)); }
    public RowId getRowId(String parameterName) throws SQLException { return out().getRowId(parameterName); }
    public SQLXML getSQLXML(String parameterName) throws SQLException { return out().getSQLXML(parameterName); }
    public SQLXML getSQLXML(int parameterIndex) throws SQLException { return out().getSQLXML(column(parameterIndex)); }
    public short getShort(int parameterIndex) throws SQLException { return out().getShort(column(parameterIndex)); }
    public short getShort(String parameterName) throws SQLException { return out().getShort(parameterName); }
    public String getString(int parameterIndex) throws SQLException { return out().getString(column(parameterIndex)); }
    public String getString(String parameterName) throws SQLException { return out().getString(parameterName); }
    public Time getTime(String parameterName, Calendar cal) throws SQLException { return out().getTime(parameterName, cal); }
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException { return out().getTime(column(parameterIndex), cal); }
    public Time getTime(String parameterName) throws SQLException { return out().getTime(parameterName); }
    public Time getTime(int parameterIndex) throws SQLException { return out().getTime(column(parameterIndex)); }
    public Timestamp getTimestamp(String parameterName) throws SQLException { return out().getTimestamp(parameterName); }
    public Timestamp getTimestamp(int parameterIndex) throws SQLException { return out().getTimestamp(column(parameterIndex)); }
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { return out().getTimestamp(parameterName, cal); }
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException { return out().getTimestamp(column(parameterIndex), cal); }
    public URL getURL(int parameterIndex) throws SQLException { return out().getURL(column(parameterIndex)); }
    public URL getURL(String parameterName) throws SQLException { return out().getURL(parameterName); }
    /**
     * Scale and type-name overloads drop those extras and record only the SQL type.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException { registerOutParameter(parameterIndex, sqlType); }
    /**
     * Name-based registration resolves the name with index(), so markers and procedure parameters
     * are both searched.
     */
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException { registerOutParameter(index(parameterName), sqlType); }
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException { registerOutParameter(index(parameterName), sqlType); }
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException { registerOutParameter(index(parameterName), sqlType); }
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException { registerOutParameter(parameterIndex, sqlType); }
    /**
     * Every name-based setter resolves the name to a 1-based position with index() and binds
     * through the base class's positional setter.
     */
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { setAsciiStream(index(parameterName), x, length); }
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException { setAsciiStream(index(parameterName), x); }
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { setAsciiStream(index(parameterName), x, length); }
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { setBigDecimal(index(parameterName), x); }
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { setBinaryStream(index(parameterName), x, length); }
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException { setBinaryStream(index(parameterName), x); }
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { setBinaryStream(index(parameterName), x, length); }
    public void setBlob(String parameterName, InputStream x) throws SQLException { setBlob(index(parameterName), x); }
    public void setBlob(String parameterName, InputStream x, long length) throws SQLException { setBlob(index(parameterName), x, length); }
    public void setBlob(String parameterName, Blob x) throws SQLException { setBlob(index(parameterName), x); }
    public void setBoolean(String parameterName, boolean x) throws SQLException { setBoolean(index(parameterName), x); }
    public void setByte(String parameterName, byte x) throws SQLException { setByte(index(parameterName), x); }
    public void setBytes(String parameterName, byte[] x) throws SQLException { setBytes(index(parameterName), x); }
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException { setCharacterStream(index(parameterName), reader); }
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException { setCharacterStream(index(parameterName), reader, length); }
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException { setCharacterStream(index(parameterName), reader, length); }
    public void setClob(String parameterName, Reader reader) throws SQLException { setClob(index(parameterName), reader); }
    public void setClob(String parameterName, Reader reader, long length) throws SQLException { setClob(index(parameterName), reader, length); }
    public void setClob(String parameterName, Clob x) throws SQLException { setClob(index(parameterName), x); }
    public void setDate(String parameterName, Date x) throws SQLException { setDate(index(parameterName), x); }
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { setDate(index(parameterName), x, cal); }
    public void setDouble(String parameterName, double x) throws SQLException { setDouble(index(parameterName), x); }
    public void setFloat(String parameterName, float x) throws SQLException { setFloat(index(parameterName), x); }
    public void setInt(String parameterName, int x) throws SQLException { setInt(index(parameterName), x); }
    public void setLong(String parameterName, long x) throws SQLException { setLong(index(parameterName), x); }
    public void setNCharacterStream(String parameterName, Reader reader) throws SQLException { setNCharacterStream(index(parameterName), reader); }
    public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException { setNCharacterStream(index(parameterName), reader, length); }
    public void setNClob(String parameterName, Reader reader) throws SQLException { setNClob(index(parameterName), reader); }
    public void setNClob(String parameterName, NClob x) throws SQLException { setNClob(index(parameterName), x); }
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException { setNClob(index(parameterName), reader, length); }
    public void setNString(String parameterName, String x) throws SQLException { setNString(index(parameterName), x); }
    /**
     * The type name is passed on with the position to the positional setNull.
     */
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { setNull(index(parameterName), sqlType, typeName); }
    public void setNull(String parameterName, int sqlType) throws SQLException { setNull(index(parameterName), sqlType); }
    public void setObject(String parameterName, Object x) throws SQLException { setObject(index(parameterName), x); }
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { setObject(index(parameterName), x, targetSqlType); }
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { setObject(index(parameterName), x, targetSqlType, scale); }
    public void setRowId(String parameterName, RowId x) throws SQLException { setRowId(index(parameterName), x); }
    public void setSQLXML(String parameterName, SQLXML x) throws SQLException { setSQLXML(index(parameterName), x); }
    public void setShort(String parameterName, short x) throws SQLException { setShort(index(parameterName), x); }
    public void setString(String parameterName, String x) throws SQLException { setString(index(parameterName), x); }
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { setTime(index(parameterName), x, cal); }
    public void setTime(String parameterName, Time x) throws SQLException { setTime(index(parameterName), x); }
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { setTimestamp(index(parameterName), x, cal); }
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException { setTimestamp(index(parameterName), x); }
    public void setURL(String parameterName, URL x) throws SQLException { setURL(index(parameterName), x); }
    /**
     * Reports on the last value read from out, so it also needs a completed execute and a prior
     * getter call.
     */
    public boolean wasNull() throws SQLException { return out().wasNull(); }
}
