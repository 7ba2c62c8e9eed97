// Stand-in for the platform's transaction scopes, mapped onto the one connection's transaction.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.StandInDatabase;

public class TX {
    private static int depth;
    private static boolean rollbackOnly;

    /**
     * Joins the one shared transaction here, like required; the platform's requiresNew instead
     * starts a separate transaction that commits on its own.
     */
    public static synchronized TXHandle requiresNew() {
        return begin();
    }

    public static synchronized TXHandle required() {
        return begin();
    }

    private static TXHandle begin() {
        try {
            Connection c = StandInDatabase.connection();
            if (depth == 0) {
                c.setAutoCommit(false);
                rollbackOnly = false;
            }
            depth++;
            return new TXHandle();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void end(boolean rollback) {
        rollbackOnly |= rollback;
        if (--depth > 0) {
            return;
        }
        try {
            Connection c = StandInDatabase.connection();
            if (rollbackOnly) {
                c.rollback();
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
