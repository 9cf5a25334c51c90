// Stand-in for the host platform: transaction scopes.
package kd.bos.db.tx;

import kd.bos.orm.impl.EntityStore;

public class TX {

    /**
     * A new transaction on a connection of its own, current on this thread until closed.
     */
    public static TXHandle requiresNew() {
        return new TXHandle(EntityStore.begin());
    }
}
