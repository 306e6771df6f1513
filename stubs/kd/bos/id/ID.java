/*
 * Stand-in for the platform's kd.bos.id.ID: hands out a new unique long id on every call.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {
    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() << 12);

    private ID() {
    }

    public static long genLongId() {
        return LAST.incrementAndGet();
    }
}
