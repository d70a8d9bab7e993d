package com.syrovia.common;

/**
 * A lock object that threads can also wait on until another thread signals it.
 */
public class Monitor {
    /** Waits up to ms milliseconds, or until signalAll; an interrupt ends the wait early. */
    public synchronized void waitFor(long ms) {
        try {
            wait(Math.max(1L, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void signalAll() {
        notifyAll();
    }
}
