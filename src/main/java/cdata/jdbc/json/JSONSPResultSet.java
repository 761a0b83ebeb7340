/*
 * Result set for stored-procedure output, created only within this package, with its constructor
 * passing everything to SPResultSetBase.
 */
package cdata.jdbc.json;

import LanlaDor.ConnectionBase;
import LanlaDor.ResultSetData;
import LanlaDor.SPResultSetBase;

import java.sql.ResultSet;
import java.sql.SQLException;

public class JSONSPResultSet extends SPResultSetBase implements ResultSet {
    JSONSPResultSet(ResultSetData resultSetData, ConnectionBase connection) throws SQLException {
        super(resultSetData, connection);
    }
}
