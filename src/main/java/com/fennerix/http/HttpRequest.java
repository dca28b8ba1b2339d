/*
 * Holds one outgoing request: id, method, URL, headers and body, which HttpRequestServiceImpl
 * reads to build the real request. The map and array are kept as given. The id is used only in
 * toString, for messages.
 */
package com.fennerix.http;

import java.util.Map;
import java.util.UUID;

public class HttpRequest {
    private final UUID id;
    private final String method;
    private final String url;
    private final Map<String, Object> headers;
    private final byte[] body;

    public HttpRequest(UUID id, String method, String url, Map<String, Object> headers, byte[] body) {
        this.id = id;
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Header values are sent as their text; null ones are left out.
     */
    public Map<String, Object> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    @Override
    public String toString() {
        return method + " " + url + " (" + id + ", " + body.length + " bytes, headers " + headers + ")";
    }
}
