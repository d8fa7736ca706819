// Stand-in of the host platform: a transaction scope bound to the thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    final TXHandle owner;
    final Connection connection;
    boolean rollback;

    TXHandle(TXHandle owner, Connection connection) {
        this.owner = owner;
        this.connection = connection;
    }

    /** The connection of this scope; null when the scope runs without a transaction. */
    public Connection getConnection() {
        return owner != null ? owner.getConnection() : connection;
    }

    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        TX.pop(this);
        if (owner != null || connection == null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // closing a pooled connection
            }
        }
    }
}
