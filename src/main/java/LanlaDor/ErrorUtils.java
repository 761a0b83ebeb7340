package LanlaDor;

import java.sql.SQLException;

/** Turns the engine's errors into the SQLException a JDBC caller expects. */
public final class ErrorUtils {
    private ErrorUtils() {}

    /** Null stays null; an SQLException is kept; any other error keeps its message and becomes the cause. */
    public static SQLException getSQLException(Exception e) {
        // The cast of a null e is null, so null passes through unchanged.
        if (e == null || e instanceof SQLException)
            return (SQLException) e;
        // Some exceptions have no message, and toString still gives at least the class name.
        return new SQLException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    /** The object as the type it is asked for (Wrapper.unwrap); the driver wraps nothing else. */
    public static <T> T unwrap(Object wrapper, Class<T> type) throws SQLException {
        if (!type.isInstance(wrapper))
            throw new SQLException("Not a wrapper for " + type.getName());
        return type.cast(wrapper);
    }
}
