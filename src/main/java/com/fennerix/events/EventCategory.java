package com.fennerix.events;

/**
 * Event log categories, in the order of the upload settings.
 */
public enum EventCategory {
    /**
     * The ordinals index the flags of EventSettings; reordering changes which flag applies.
     */
    BACKENDEVENT, FRONTENDEVENT, ERROR, OTHER
}
