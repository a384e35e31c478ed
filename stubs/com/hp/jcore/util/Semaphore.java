/*
 * Stand-in for JCore's counting semaphore. Each handle made by share() draws on the same slots
 * and remembers how many it holds, so V() frees only a slot that handle took.
 */
package com.hp.jcore.util;

import java.util.concurrent.TimeUnit;

public class Semaphore {
    private final java.util.concurrent.Semaphore m_slots;
    private int m_held = 0;

    public Semaphore(int slots) {
        this(new java.util.concurrent.Semaphore(slots, true));
    }

    private Semaphore(java.util.concurrent.Semaphore slots) {
        m_slots = slots;
    }

    /** A new handle on the same slots, holding none. */
    public Semaphore share() {
        return new Semaphore(m_slots);
    }

    public boolean sharesSlotsWith(Semaphore other) {
        return m_slots == other.m_slots;
    }

    /**
     * Takes a slot, waiting up to timeout milliseconds: 0 when a slot was taken, 1 when the wait
     * timed out.
     */
    public int P(long timeout) {
        try {
            if (m_slots.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                synchronized (this) {
                    m_held++;
                }
                return 0;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 1;
    }

    /** Frees one slot this handle holds; false when it holds none. */
    public synchronized boolean V() {
        if (m_held == 0) {
            return false;
        }
        m_held--;
        m_slots.release();
        return true;
    }
}
