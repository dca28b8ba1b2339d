/*
 * Upload flags indexed by category ordinal, so the constructor's argument order must follow
 * EventCategory's declaration order.
 */
package com.fennerix.events;

/**
 * Which event categories are uploaded.
 */
public class EventSettings {
    private final boolean[] upload;

    public EventSettings(boolean backendEvent, boolean frontendEvent, boolean error, boolean other) {
        upload = new boolean[] {backendEvent, frontendEvent, error, other};
    }

    public boolean isUploaded(EventCategory category) {
        return upload[category.ordinal()];
    }
}
