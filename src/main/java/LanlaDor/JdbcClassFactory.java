/*
 * The shared JDBC code builds every statement, result set, metadata and parameter-metadata object
 * through this one factory. Each driver supplies an implementation that returns its own
 * subclasses, while callers keep the same construction calls. Every method may throw SQLException.
 */
package LanlaDor;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/** Creates the driver's own subclass of each JDBC object the core hands out. */
public interface JdbcClassFactory {
    Statement createStatement(ConnectionBase connection, int type, int concurrency, int holdability) throws SQLException;

    /**
     * Beyond the arguments of createStatement, this takes the SQL text and an insertOption that is
     * passed on to the prepared statement.
     */
    PreparedStatement createPreparedStatement(String sql, ConnectionBase connection, int type, int concurrency, int holdability, int insertOption) throws SQLException;

    ResultSet createResultSet(ResultSetData resultSetData, ConnectionBase connection) throws SQLException;

    ResultSet createSPResultSet(ResultSetData resultSetData, ConnectionBase connection) throws SQLException;

    CallableStatement createCallableStatement(String sql, ConnectionBase connection, int type, int concurrency, int holdability) throws SQLException;

    DatabaseMetaData createDatabaseMetaData(ConnectionBase connection) throws SQLException;

    ResultSetMetaData createResultSetMetaData(ConnectionBase connection, ColumnInfo[] columns, TableInfo tableInfo) throws SQLException;

    /**
     * Prepared statements describe their parameters from a ParameterInfo list and a context, while
     * callable ones below describe theirs from a ResultSetMetadata.
     */
    ParameterMetaData createPreparedParameterMetaData(List<ParameterInfo> params, ParameterContext context) throws SQLException;

    ParameterMetaData createCallableParameterMetaData(ResultSetMetadata resultMetadata) throws SQLException;
}
