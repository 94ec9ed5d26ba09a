/*
 * Supplies increasing int codes from one static atomic counter that all threads share.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each new within this process, so that PendingIntents don't replace
 * one another.
 */
public final class RequestCodes {
    /**
     * Starts at 1000, so the first code handed out is 1001; incrementAndGet keeps concurrent
     * callers from getting the same code.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
