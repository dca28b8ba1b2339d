package com.fennerix.http;

import java.util.concurrent.Future;

/**
 * Service for HTTP requests.
 */
public interface HttpRequestService {
    /**
     * Sends a request; the body of its response goes to the body handler.
     *
     * @return the response headers; the future fails with an HttpRequestException on an error
     *         status (400 and up) or an I/O failure
     * @throws HttpRequestException if the request can't be made
     */
    Future<HttpResponseHeaders> executeHttpRequest(HttpRequest request, StringBodyHandler bodyHandler)
            throws HttpRequestException;
}
