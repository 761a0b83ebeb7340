package LanlaDor;

import java.sql.SQLException;

/** The result of a procedure call: its output columns may also be named with a leading '@'. */
public class SPResultSetBase extends ResultSetBase {
    protected SPResultSetBase(ResultSetData data, ConnectionBase connection) throws SQLException { super(data, connection); }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // "@total" and "total" find the same column. Only one leading '@' is removed.
        return super.findColumn(columnLabel.startsWith("@") ? columnLabel.substring(1) : columnLabel);
    }
}
