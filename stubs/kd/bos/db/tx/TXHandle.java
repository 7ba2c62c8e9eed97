// Stand-in for the platform's transaction handle; closing it commits, or rolls back after markRollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    TXHandle() {
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.end(rollback);
    }
}
