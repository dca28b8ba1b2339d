/*
 * Test helpers. Backend runs a JDK HttpServer on a free localhost port, records each request's
 * headers and body, and answers with a fixed JSON body and the chosen status. context starts an
 * embedded Felix framework with the given properties and fresh storage. unzip reads a zip into a
 * map from entry name to bytes.
 */
package com.fennerix.heartbeat.impl;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * A test backend, and a real BundleContext from an embedded Felix framework. One data folder
 * serves the whole test run, as EventLogs keeps the logs it opened.
 */
class TestSupport {
    /**
     * A random folder name, so separate runs never share a data folder.
     */
    static final File DATA = new File(System.getProperty("java.io.tmpdir"), "heartbeat-" + UUID.randomUUID());

    /**
     * One recorded request; its reason is the heartbeatReason header.
     */
    record Received(Headers headers, byte[] body) {
        String reason() {
            return headers.getFirst("heartbeatReason");
        }
    }

    static class Backend {
        /**
         * A copy-on-write list, so the server thread can add while test threads iterate without
         * ConcurrentModificationException.
         */
        final List<Received> received = new CopyOnWriteArrayList<>();
        final HttpServer server;

        Backend(int status) throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                received.add(new Received(exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()));
                byte[] answer = "{\"ok\":true}".getBytes();
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // Error statuses get the same {"ok":true} body; the fixed length is sent in
                // advance.
                exchange.sendResponseHeaders(status, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://localhost:" + server.getAddress().getPort() + "/heartbeat";
        }

        /**
         * Polls 100 times at 100 ms, about 10 seconds, and returns the first request with that
         * reason.
         */
        Received await(String reason) throws InterruptedException {
            for (int i = 0; i < 100; i++) {
                for (Received r : received) {
                    if (reason.equals(r.reason())) return r;
                }
                Thread.sleep(100);
            }
            throw new AssertionError("No heartbeat with reason " + reason);
        }
    }

    static BundleContext context(Map<String, String> properties) throws Exception {
        Map<String, String> config = new HashMap<>(properties);
        // Each framework gets its own temporary storage, so several instances in one run don't
        // clash.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        Felix felix = new Felix(config);
        felix.start();
        return felix.getBundleContext();
    }

    static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // On a ZipInputStream, readAllBytes stops at the end of the current entry.
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }
}
