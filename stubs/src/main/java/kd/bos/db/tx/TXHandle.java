// Stand-in for the host platform: an open transaction scope.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.orm.impl.EntityStore;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public void markRollback() {
        rollback = true;
    }

    /**
     * Commits, or rolls back after markRollback; the previous scope becomes current again.
     */
    @Override
    public void close() {
        EntityStore.end(connection, rollback);
    }
}
