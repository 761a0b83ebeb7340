/*
 * Answers JDBC metadata questions for one result by checking a 1-based index, fetching that
 * column's ColumnInfo, and deriving type names, Java classes and signedness from its JDBC type
 * code. Table, schema and catalog names come from the column or the result's TableInfo, with an
 * empty string as the fallback. Some answers are fixed: scale 0, always searchable, and never
 * auto-increment, currency or definitely writable.
 */
package LanlaDor;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/** Describes the columns of a result (1-based), from the engine's ColumnInfo and the result's table. */
public class ResultSetMetaDataBase implements ResultSetMetaData {
    private final ColumnInfo[] columns;
    private final TableInfo table;

    /**
     * The columns array is stored as given, not copied, so later changes by the caller show
     * through here.
     */
    protected ResultSetMetaDataBase(ConnectionBase connection, ColumnInfo[] columns, TableInfo table) throws SQLException {
        this.columns = columns;
        this.table = table;
    }

    /** The Java class a value of that SQL type is read as. */
    static String getClassName(int sqlType) {
        // Codes not listed, such as Types.VARCHAR or Types.CLOB, fall to String; BIT reads as
        // Boolean, and both FLOAT and DOUBLE read as Double.
        switch (sqlType) {
            case Types.BOOLEAN: case Types.BIT: return Boolean.class.getName();
            case Types.TINYINT: return Byte.class.getName();
            case Types.SMALLINT: return Short.class.getName();
            case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.REAL: return Float.class.getName();
            case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
            case Types.DECIMAL: case Types.NUMERIC: return BigDecimal.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: return Time.class.getName();
            case Types.TIMESTAMP: return Timestamp.class.getName();
            case Types.BINARY: case Types.VARBINARY: return byte[].class.getName();
            default: return String.class.getName();
        }
    }

    /**
     * True only for the numeric codes listed; BOOLEAN, BIT and every character, date or binary
     * code give false.
     */
    static boolean isSignedType(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
            case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC: return true;
            default: return false;
        }
    }

    private ColumnInfo column(int column) throws SQLException {
        // Rejects 0 and anything past the count; with three columns, index 3 maps to columns[2]
        // and index 4 throws.
        if (column < 1 || column > columns.length)
            throw new SQLException("Invalid column index: " + column);
        return columns[column - 1];
    }

    public int getColumnCount() { return columns.length; }
    public String getColumnName(int column) throws SQLException { return column(column).getColumnName(); }
    public String getColumnLabel(int column) throws SQLException { return getColumnName(column); }
    public int getColumnType(int column) throws SQLException { return column(column).getDataType(); }
    /**
     * JDBCType.valueOf throws IllegalArgumentException for a code that is not a JDBC type, so an
     * engine type outside java.sql.Types fails here.
     */
    public String getColumnTypeName(int column) throws SQLException { return JDBCType.valueOf(getColumnType(column)).getName(); }
    public String getColumnClassName(int column) throws SQLException { return getClassName(getColumnType(column)); }
    /**
     * Precision and display size both report the column's length.
     */
    public int getPrecision(int column) throws SQLException { return column(column).getLength(); }
    public int getScale(int column) { return 0; }
    public int getColumnDisplaySize(int column) throws SQLException { return column(column).getLength(); }
    public int isNullable(int column) throws SQLException { return column(column).isNullable() ? columnNullable : columnNoNulls; }
    public boolean isReadOnly(int column) throws SQLException { return column(column).readOnly; }
    public boolean isWritable(int column) throws SQLException { return !isReadOnly(column); }
    public boolean isDefinitelyWritable(int column) { return false; }
    public boolean isAutoIncrement(int column) { return false; }
    /**
     * This follows the Java class, so VARCHAR or any unlisted code counts as case-sensitive, while
     * INTEGER, DATE or BINARY do not.
     */
    public boolean isCaseSensitive(int column) throws SQLException { return getColumnClassName(column).equals(String.class.getName()); }
    public boolean isSearchable(int column) { return true; }
    public boolean isCurrency(int column) { return false; }
    public boolean isSigned(int column) throws SQLException { return isSignedType(getColumnType(column)); }

    @Override
    public String getTableName(int column) throws SQLException {
        String name = column(column).getTableName();
        // Prefers the column's own table name, then the result's TableInfo name, and gives an
        // empty string when neither is set.
        return name != null ? name : table != null && table.getName() != null ? table.getName() : "";
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        // Called only for its index check, so a bad column number throws even though the schema
        // comes from the result's table.
        column(column);
        return table != null && table.getSchema() != null ? table.getSchema() : "";
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        column(column);
        return table != null && table.getCatalog() != null ? table.getCatalog() : "";
    }

    public <T> T unwrap(Class<T> type) throws SQLException { return ErrorUtils.unwrap(this, type); }
    /**
     * True when this object is an instance of the type, for example ResultSetMetaData.class or
     * this class.
     */
    public boolean isWrapperFor(Class<?> type) throws SQLException { return type.isInstance(this); }
}
