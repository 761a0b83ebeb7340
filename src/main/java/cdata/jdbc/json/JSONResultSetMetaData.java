/*
 * Result-set column metadata; its package-private constructor passes the connection, column
 * descriptions and table info unchanged to ResultSetMetaDataBase.
 */
package cdata.jdbc.json;

import LanlaDor.ConnectionBase;
import LanlaDor.ResultSetMetaDataBase;
import LanlaDor.TableInfo;
import LanlaDor.ColumnInfo;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class JSONResultSetMetaData extends ResultSetMetaDataBase implements ResultSetMetaData {
    JSONResultSetMetaData(ConnectionBase connection, ColumnInfo[] columns, TableInfo tableInfo) throws SQLException {
        super(connection, columns, tableInfo);
    }
}
