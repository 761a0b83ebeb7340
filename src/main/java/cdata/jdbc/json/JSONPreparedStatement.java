/*
 * The driver's PreparedStatement type, whose constructor forwards the SQL text, connection,
 * result-set settings and insert option unchanged to PreparedStatementBase.
 */
package cdata.jdbc.json;

import LanlaDor.ConnectionBase;
import LanlaDor.PreparedStatementBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JSONPreparedStatement extends PreparedStatementBase implements PreparedStatement {
    public JSONPreparedStatement(String sql, ConnectionBase connection, int type, int concurrency, int holdability, int insertOption) throws SQLException {
        super(sql, connection, type, concurrency, holdability, insertOption);
    }
}
