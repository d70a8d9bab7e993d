/*
 * Pauses the calling thread; an interrupt ends the pause early instead of throwing.
 */
package com.syrovia.common;

/**
 * Thread pauses.
 */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the flag again so callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
