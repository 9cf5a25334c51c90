// Stand-in for the host platform: plain SQL on the database.
package kd.bos.db;

import kd.bos.orm.impl.EntityStore;

public class DB {

    public static void execute(DBRoute route, SqlBuilder sql) {
        EntityStore.execute(sql.getSql(), sql.getParams());
    }
}
