/*
 * Operations on entries keyed by an action UUID and an optional data object, plus attaching and
 * detaching targets.
 */
package com.zensavan.utilities.single;

import java.util.UUID;

public interface Tracker {
    void increment(UUID action, Object data, int chunkMs);
    void remove(UUID action, Object data);
    boolean contains(UUID action, Object data);
    void attach(Object target);
    void detach(Object target);
}
