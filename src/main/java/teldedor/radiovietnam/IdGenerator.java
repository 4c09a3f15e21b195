/*
 * Gives each caller a distinct int from one process-wide atomic counter seeded from the clock.
 */
package teldedor.radiovietnam;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so one PendingIntent does not take the place of another.
 */
final class IdGenerator {
    /** Starts from the clock, so ids held from an earlier run of the app are not handed out again soon. */
    private static final AtomicInteger NEXT_ID = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    /** A value no earlier call in this process returned. */
    static int nextId() {
        // getAndIncrement keeps values distinct across threads; past Integer.MAX_VALUE the counter
        // wraps to negative values.
        return NEXT_ID.getAndIncrement();
    }
}
