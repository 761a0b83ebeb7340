package cdata.jdbc.json;

import LanlaDor.ConnectionBase;
import LanlaDor.StatementBase;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Passes NO_GENERATED_KEYS to the base constructor ahead of the caller's settings.
 */
public class JSONStatement extends StatementBase implements Statement {

    public JSONStatement(ConnectionBase connection, int type, int concurrency, int holdability) throws SQLException {
        super(connection, NO_GENERATED_KEYS, type, concurrency, holdability);
    }
}
