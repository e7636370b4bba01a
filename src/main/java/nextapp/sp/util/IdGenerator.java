package nextapp.sp.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generates integer IDs.
 *
 * The IDs are positive and less than or equal to 0xFFFFFF.
 */
public final
class IdGenerator {
    private static final AtomicInteger counter = new AtomicInteger(1);

    public static int nextId() {
        int currentValue;
        int attemptedValue;
        // Retries whenever another thread changed the counter first. Returns the value before the
        // increment, so IDs start at 1 and wrap from 0xFFFFFF back to 1.
        do {
            currentValue = counter.get();
            attemptedValue = currentValue + 1;
            if (attemptedValue > 0xffffff) {
                attemptedValue = 1;
            }
        } while (!counter.compareAndSet(currentValue, attemptedValue));

        return currentValue;
    }
}
