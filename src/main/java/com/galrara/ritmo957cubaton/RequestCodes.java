package com.galrara.ritmo957cubaton;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one on each call, so no two pending
 * intents of the app replace each other.
 */
public final class RequestCodes {
    /**
     * Starts at 1000, so the first code is 1001; incrementAndGet keeps codes distinct across
     * threads.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
