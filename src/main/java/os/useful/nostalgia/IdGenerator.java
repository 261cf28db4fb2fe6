/*
 * Counts up from 1 atomically, so concurrent callers get distinct ints until the counter wraps
 * past Integer.MAX_VALUE.
 */
package os.useful.nostalgia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, such as PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.getAndIncrement();
    }
}
