// Stand-in for the host platform: the generator of global ids.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT_ID = new AtomicLong(100000000000L);

    public static long genGlobalLongId() {
        return NEXT_ID.getAndIncrement();
    }
}
