/*
 * Turns an HttpRequest into a java.net.http request and sends it asynchronously on one shared
 * client. Errors while building are thrown at once. Transport failures and statuses of 400 and up
 * complete the future exceptionally, so get() throws an ExecutionException whose cause is an
 * HttpRequestException. On success the body text reaches the handler before the future completes
 * with the headers.
 */
package com.fennerix.http.impl;

import com.fennerix.http.HttpRequest;
import com.fennerix.http.HttpRequestException;
import com.fennerix.http.HttpRequestService;
import com.fennerix.http.HttpResponseHeaders;
import com.fennerix.http.StringBodyHandler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Future;

/**
 * HttpRequestService over java.net.http.HttpClient.
 */
public class HttpRequestServiceImpl implements HttpRequestService {
    private final HttpClient client = HttpClient.newHttpClient();

    @Override
    public Future<HttpResponseHeaders> executeHttpRequest(HttpRequest request, StringBodyHandler bodyHandler)
            throws HttpRequestException {
        java.net.http.HttpRequest.Builder builder;
        // URI, method or header values that are invalid throw runtime exceptions here, and a null
        // body or header map does too. All of them become an HttpRequestException.
        try {
            builder = java.net.http.HttpRequest.newBuilder(URI.create(request.getUrl()))
                    .method(request.getMethod(), BodyPublishers.ofByteArray(request.getBody()));
            request.getHeaders().forEach((name, value) -> {
                // Null values are skipped and the rest are sent as their toString, so an Integer 3
                // becomes "3".
                if (value != null) {
                    builder.header(name, value.toString());
                }
            });
        } catch (RuntimeException e) {
            throw new HttpRequestException("Invalid request: " + request, e);
        }
        return client.sendAsync(builder.build(), BodyHandlers.ofString()).handle((response, e) -> {
            if (e != null) {
                // The CompletionException is unwrapped so that the HttpRequestException's cause is
                // the underlying failure, such as an IOException.
                throw new CompletionException(new HttpRequestException("Request failed: " + request,
                        e instanceof CompletionException ? e.getCause() : e));
            }
            // For example, 404 and 500 fail the future, while 200 and 302 go on to the body
            // handler.
            if (response.statusCode() >= 400) {
                throw new CompletionException(new HttpRequestException(
                        "HTTP status " + response.statusCode() + ": " + request));
            }
            // The handler gets the body before the future completes, so getString holds it once
            // get() returns.
            bodyHandler.handle(response.body());
            return new HttpResponseHeaders(response.headers());
        });
    }
}
