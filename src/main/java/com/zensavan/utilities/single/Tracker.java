package com.zensavan.utilities.single;

import java.util.UUID;

/**
 * Entries are keyed by UUID; Single.init calls remove and increment on it.
 */
public interface Tracker {
    void increment(UUID book, Object owner, int delta);
    void remove(UUID concernedLink, Object oldLink);
    boolean contains(UUID uid, Object suspect);
    void attach(Object tracker);
    void detach(Object tracker);
}
