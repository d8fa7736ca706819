// Stand-in of the host platform: transactions. A connection is bound to the thread; required joins the
// current one, requiresNew opens its own, notSupported runs without one.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        TXHandle current = STACK.get().peek();
        if (current == null || current.getConnection() == null) {
            return requiresNew(name);
        }
        return push(new TXHandle(current.owner != null ? current.owner : current, null));
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        try {
            Connection c = DB.openConnection();
            c.setAutoCommit(false);
            return push(new TXHandle(null, c));
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static TXHandle notSupported(String name) {
        return push(new TXHandle(null, null));
    }

    /** The connection of the current transaction, or null outside one. */
    public static Connection currentConnection() {
        TXHandle current = STACK.get().peek();
        return current == null ? null : current.getConnection();
    }

    private static TXHandle push(TXHandle handle) {
        STACK.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }
}
