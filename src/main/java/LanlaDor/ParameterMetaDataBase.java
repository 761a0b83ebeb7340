/*
 * Answers JDBC parameter metadata from a list of ParameterInfo records, one per marker, in order.
 * Each per-parameter query goes through the index check, which maps the 1-based JDBC index to a
 * list slot. The type-derived answers (signedness, type name and class name) all start from the
 * stored sqlType, and scale is always 0.
 */
package LanlaDor;

import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/** Describes a statement's parameters (1-based): the type bound or declared, VARCHAR when unknown. */
public class ParameterMetaDataBase implements ParameterMetaData {
    private final List<ParameterInfo> params;
    private final ParameterContext context;

    protected ParameterMetaDataBase(List<ParameterInfo> params, ParameterContext context) throws SQLException {
        // The list itself is kept, so later changes to it show through here.
        this.params = params;
        this.context = context;
    }

    /**
     * Index 1 reads slot 0; index 0 or size()+1 throws, naming the statement's SQL when a context
     * was given.
     */
    private ParameterInfo param(int param) throws SQLException {
        if (param < 1 || param > params.size())
            throw new SQLException("Invalid parameter index: " + param + (context == null ? "" : " in " + context.getSql()));
        return params.get(param - 1);
    }

    public int getParameterCount() throws SQLException { return params.size(); }
    public int isNullable(int param) throws SQLException { return param(param).nullable; }
    public boolean isSigned(int param) throws SQLException { return ResultSetMetaDataBase.isSignedType(getParameterType(param)); }
    public int getPrecision(int param) throws SQLException { return param(param).precision; }
    public int getScale(int param) { return 0; }
    public int getParameterType(int param) throws SQLException { return param(param).sqlType; }
    /**
     * JDBCType.valueOf throws IllegalArgumentException for a type code it does not know.
     */
    public String getParameterTypeName(int param) throws SQLException { return JDBCType.valueOf(getParameterType(param)).getName(); }
    public String getParameterClassName(int param) throws SQLException { return ResultSetMetaDataBase.getClassName(getParameterType(param)); }
    public int getParameterMode(int param) throws SQLException { return param(param).mode; }
    public <T> T unwrap(Class<T> type) throws SQLException { return ErrorUtils.unwrap(this, type); }
    public boolean isWrapperFor(Class<?> type) throws SQLException { return type.isInstance(this); }
}
