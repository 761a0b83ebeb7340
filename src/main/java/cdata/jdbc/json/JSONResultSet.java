/*
 * Ordinary query result set; its package-private constructor passes the data and connection to
 * ResultSetBase, so only code in this package can create it.
 */
package cdata.jdbc.json;

import LanlaDor.ConnectionBase;
import LanlaDor.ResultSetData;
import LanlaDor.ResultSetBase;

import java.sql.ResultSet;
import java.sql.SQLException;

public class JSONResultSet extends ResultSetBase implements ResultSet {
    JSONResultSet(ResultSetData data, ConnectionBase connection)throws SQLException {
        super(data, connection);
    }
}
