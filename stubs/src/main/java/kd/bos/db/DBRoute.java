// Stand-in for the host platform: a named database route; the stand-in has one database for all names.
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
