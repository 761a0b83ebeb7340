/*
 * Lets the shared base layer build JSON-specific JDBC objects: each method passes its arguments
 * unchanged to the constructor of the matching JSON class and returns the result as the standard
 * java.sql interface. The factory holds no fields, so each call depends only on its own arguments.
 * Stored-procedure results get their own result-set class, and prepared and callable parameter
 * metadata are built from different inputs.
 */
package cdata.jdbc.json;

import LanlaDor.ParameterContext;
import LanlaDor.ConnectionBase;
import LanlaDor.ResultSetData;
import LanlaDor.ResultSetMetadata;
import LanlaDor.ParameterInfo;
import LanlaDor.JdbcClassFactory;
import LanlaDor.TableInfo;
import LanlaDor.ColumnInfo;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class JSONJDBCClassFactory implements JdbcClassFactory {

    /**
     * Public no-argument constructor, so the factory can be created without any setup.
     */
    public JSONJDBCClassFactory() {}

    @Override
    public Statement createStatement(ConnectionBase connection, int type, int concurrency, int holdability) throws SQLException {
        // No insert option is taken here because JSONStatement supplies NO_GENERATED_KEYS itself.
        return new JSONStatement(connection, type, concurrency, holdability);
    }

    @Override
    public PreparedStatement createPreparedStatement(String sql, ConnectionBase connection, int type, int concurrency, int holdability, int insertOption) throws SQLException {
        return new JSONPreparedStatement(sql, connection, type, concurrency, holdability, insertOption);
    }

    @Override
    public ResultSet createResultSet(ResultSetData resultSetData, ConnectionBase connection) throws SQLException {
        return new JSONResultSet(resultSetData, connection);
    }

    @Override
    public ResultSet createSPResultSet(ResultSetData resultSetData, ConnectionBase connection) throws SQLException {
        // Stored-procedure output uses JSONSPResultSet, which is built on SPResultSetBase rather
        // than the ResultSetBase used for ordinary query results.
        return new JSONSPResultSet(resultSetData, connection);
    }

    @Override
    public CallableStatement createCallableStatement(String sql, ConnectionBase connection, int type, int concurrency, int holdability) throws SQLException {
        return new JSONCallableStatement(sql, connection, type, concurrency, holdability);
    }

    @Override
    public DatabaseMetaData createDatabaseMetaData(ConnectionBase connection) throws SQLException{
        return new JSONDatabaseMetaData(connection);
    }

    @Override
    public ResultSetMetaData createResultSetMetaData(ConnectionBase connection, ColumnInfo[] columns, TableInfo tableInfo) throws SQLException{
        return new JSONResultSetMetaData(connection, columns, tableInfo);
    }

    @Override
    public ParameterMetaData createPreparedParameterMetaData(List<ParameterInfo> params, ParameterContext context) throws SQLException{
        // Prepared-statement metadata comes from the parameter list and its context, whereas
        // callable metadata below is built from a result metadata object.
        return new JSONPreparedParameterMetaData(params, context);
    }

    @Override
    public ParameterMetaData createCallableParameterMetaData(ResultSetMetadata resultMetadata) throws SQLException{
        return new JSONCallableParameterMetaData(resultMetadata);
    }
}
