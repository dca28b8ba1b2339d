/*
 * Checked IOException subtype for heartbeat build, upload or prune failures, with an optional
 * cause.
 */
package com.fennerix.heartbeat.impl;

import java.io.IOException;

public class HeartbeatException extends IOException {
    private static final long serialVersionUID = 1L;

    HeartbeatException(String message) {
        super(message);
    }
    
    HeartbeatException(String message, Throwable cause) {
        super(message, cause);
    }
}
