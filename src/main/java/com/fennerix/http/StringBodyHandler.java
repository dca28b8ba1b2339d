package com.fennerix.http;

/**
 * Keeps a response body as text.
 */
public class StringBodyHandler {
    /**
     * Volatile so a body set on the client's thread is seen by the caller after the future
     * completes.
     */
    private volatile String string;

    public void handle(String body) {
        string = body;
    }

    public String getString() {
        return string;
    }
}
