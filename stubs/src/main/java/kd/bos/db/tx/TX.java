package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

/**
 * Stand-in for the platform's transactions: requiresNew opens a connection with a transaction of
 * its own, which the thread's DB calls go through until its handle is closed.
 */
public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle requiresNew(String name) {
        try {
            Connection connection = DB.connect();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection);
            OPEN.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException("transaction " + name + " could not start: " + e.getMessage(), e);
        }
    }

    /** The connection of the innermost open transaction on this thread, or null. */
    public static Connection current() {
        TXHandle handle = OPEN.get().peek();
        return handle == null ? null : handle.connection;
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
