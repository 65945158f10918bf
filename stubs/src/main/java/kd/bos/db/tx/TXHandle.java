/*
 * close drops it from TX's stack, then ends and closes the connection.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the platform's transaction handle: close() commits, or rolls back after
 * markRollback().
 */
public class TXHandle implements AutoCloseable {
    final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.closed(this);
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
