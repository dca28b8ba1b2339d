/*
 * Checked failure of a request that couldn't be built, failed in transit or got an error status.
 */
package com.fennerix.http;

public class HttpRequestException extends Exception {
    private static final long serialVersionUID = 1L;

    public HttpRequestException(String message) {
        super(message);
    }

    public HttpRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
