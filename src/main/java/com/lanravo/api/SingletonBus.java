/*
 * Wraps one process-wide Otto Bus in a single-element enum. While paused, posted events are
 * buffered and re-posted in order once unpaused; register and unregister go straight to the bus.
 */
package com.lanravo.api;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Iterator;
import java.util.Vector;

public enum SingletonBus {
    INSTANCE;

    // Events posted while paused, re-posted once unpaused
    private final Vector<Object> eventQueueBuffer = new Vector<Object>();

    private volatile boolean paused;
    private Bus bus;

    /**
     * ThreadEnforcer.ANY lets any thread register or post; handlers run on the thread that posts.
     */
    SingletonBus() {
        if (bus == null)
            bus = new Bus(ThreadEnforcer.ANY);
    }

    public boolean isPaused() {
        return paused;
    }

    public <T> void post(T t) {
        if (isPaused()) {
            eventQueueBuffer.add(t);
        } else {
            INSTANCE.bus.post(t);
        }
    }

    public <T> void register(T o) {
        bus.register(o);
    }

    /**
     * On unpausing, buffered events are sent through post() in insertion order and removed one by
     * one.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;

        if (!this.paused) {
            for (Iterator<Object> i = eventQueueBuffer.iterator(); i.hasNext(); ) {
                Object item = i.next();
                post(item);
                i.remove();
            }
        }
    }

    public <T> void unregister(T o) {
        bus.unregister(o);
    }
}
