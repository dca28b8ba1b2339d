/*
 * Wraps java.net.http headers; the name lookup there ignores case, so "content-type" matches too.
 */
package com.fennerix.http;

import java.net.http.HttpHeaders;

public class HttpResponseHeaders {
    private final HttpHeaders headers;

    public HttpResponseHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    /**
     * @return the Content-Type header, or null
     */
    public String getContentType() {
        return headers.firstValue("Content-Type").orElse(null);
    }
}
