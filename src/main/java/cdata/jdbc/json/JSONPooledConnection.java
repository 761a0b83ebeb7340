/*
 * Wraps one physical connection for a connection pool. getConnection creates a single logical
 * wrapper on first use and returns that same wrapper on later calls. Listeners are kept in a
 * vector and notified by fireConnectionEvent, which maps type 1 to connectionClosed and type 2 to
 * connectionErrorOccurred. close shuts the logical wrapper before the physical connection and then
 * drops every listener. Statement event listeners are not supported.
 */
package cdata.jdbc.json;

import LanlaDor.LogicalConnection;
import LanlaDor.ErrorUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class JSONPooledConnection implements PooledConnection {
    private Connection physicalConnection;
    private Connection logicalConnection;
    /**
     * Every method that reads or changes this list synchronizes on the list itself, a lock
     * separate from the one close takes on this object.
     */
    private final Vector<ConnectionEventListener> listeners = new Vector<>();

    JSONPooledConnection(Connection physConn) throws SQLException {
        this.physicalConnection = physConn;
        this.logicalConnection = null;
    }

    @Override
    public Connection getConnection()
            throws SQLException {
        if (null == this.physicalConnection) {
            // 2 = connection error
            fireConnectionEvent(2,
                    new Exception("Invalid physical connection."));
        }
        // Only the first call, or the first call after close, builds a LogicalConnection, which is
        // given both the physical connection and this pooled connection.
        if (null == this.logicalConnection) {
            this.logicalConnection = new LogicalConnection(this.physicalConnection, this);
        }
        return this.logicalConnection;
    }


    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }


    @Override
    public void close()
            throws SQLException {

        synchronized (this) {
            // The logical connection is closed before the physical one it wraps, and each field is
            // nulled so a second close finds nothing left to close.
            if (null != this.logicalConnection) {
                this.logicalConnection.close();
                this.logicalConnection = null;
            }
            if (null != this.physicalConnection) {
                this.physicalConnection.close();
                this.physicalConnection = null;
            }
        }
        // Once close has run, no listeners remain, so later fireConnectionEvent calls notify no
        // one.
        synchronized (listeners) {
            this.listeners.clear();
        }
    }


    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    public void fireConnectionEvent(int type, Exception error) {
        synchronized(listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                ConnectionEventListener listener = listeners.elementAt(i);
                // Null entries in the list are skipped rather than causing an exception.
                if (listener != null) {
                    // A new event is built for each listener, carrying the error as returned by
                    // ErrorUtils.getSQLException.
                    ConnectionEvent event = new ConnectionEvent(this, ErrorUtils.getSQLException(error));
                    // A type other than 1 or 2 matches neither case, so the listener is not
                    // called.
                    switch(type) {
                        case 1: // connection closed
                            listener.connectionClosed(event);
                            break;
                        case 2: // connection error
                            listener.connectionErrorOccurred(event);
                            break;
                    }
                }
            }
        }
    }
}
