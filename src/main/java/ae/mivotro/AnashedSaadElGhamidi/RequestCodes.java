/*
 * Hands out request codes from one process-wide counter that starts at 1000 and rises by one per
 * call; the atomic increment keeps concurrent callers from getting the same code.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so PendingIntents built for
 * different tracks do not replace each other.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
