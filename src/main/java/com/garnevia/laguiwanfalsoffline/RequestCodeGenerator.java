package com.garnevia.laguiwanfalsoffline;

/**
 * Request codes for PendingIntents. Codes start from the clock, so a run does not reuse the
 * codes of PendingIntents that an earlier run left with the system.
 */
public final class RequestCodeGenerator {
    private static int lastCode = (int) (System.currentTimeMillis() & 0xFFFFFF);

    private RequestCodeGenerator() {
    }

    /** A new code on each call. */
    public static synchronized int next() {
        return ++lastCode;
    }
}
