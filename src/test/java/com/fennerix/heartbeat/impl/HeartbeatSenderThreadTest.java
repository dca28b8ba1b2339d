/*
 * Runs HeartbeatSenderThread synchronously against a local test backend and checks what arrives.
 * Each send first rewrites settings.properties in the shared test data folder and reloads program
 * settings. The tests cover headers, the zipped properties and error event log, pruning of sent
 * entries on success and keeping them on a 500 reply. They also cover a properties payload over
 * 8192 bytes, and a StateInfoCollector result that stays empty after a timeout.
 */
package com.fennerix.heartbeat.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.heartbeat.impl.TestSupport.Backend;
import com.fennerix.heartbeat.impl.TestSupport.Received;
import com.fennerix.http.impl.HttpRequestServiceImpl;
import com.fennerix.setting.ProgramSettings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class HeartbeatSenderThreadTest {
    /**
     * Created up front so that entry files can be written into it before the first send.
     */
    private static final File ERROR_LOG = new File(TestSupport.DATA, "eventlogs/error");
    private static BundleContext context;
    /**
     * The answer passed to heartbeatFinished. JUnit makes a new test instance for each method, so
     * it starts null in every test.
     */
    private final AtomicReference<JSONObject> answer = new AtomicReference<>();

    @BeforeAll
    static void start() throws Exception {
        context = TestSupport.context(Map.of());
        ERROR_LOG.mkdirs();
    }

    private Received send(Backend backend, String settings) throws Exception {
        Files.writeString(new File(TestSupport.DATA, "settings.properties").toPath(), settings);
        ProgramSettings.load(TestSupport.DATA);
        // run() rather than start(), so the send and its callback are done on the test thread
        // before this returns.
        new HeartbeatSenderThread(context, new HttpRequestServiceImpl(), backend.url(), "m1", null, null,
                null, null, "test reason", true, new HeartbeatSenderThread.HeartbeatSenderCallback() {
                    public void heartbeatFinished(JSONObject response) {
                        answer.set(response);
                    }

                    public void heartbeatFailed(Exception e) {
                    }
                }).run();
        // Each call uses a fresh Backend, so its first request is this heartbeat.
        return backend.received.get(0);
    }

    @Test
    void sendsHeadersPropertiesAndEventLogThenPrunes() throws Exception {
        // Two entries, numbered 1 and 2, with one and two data bytes.
        Files.write(new File(ERROR_LOG, "1").toPath(), new byte[] {7});
        Files.write(new File(ERROR_LOG, "2").toPath(), new byte[] {8, 9});
        Received received = send(new Backend(200), "update.track=beta\n");

        assertEquals("3", received.headers().getFirst("heartbeatVersion"));
        assertEquals("test reason", received.reason());
        assertEquals(ProgramSettings.instance().getInstallId().toString(), received.headers().getFirst("installId"));
        assertEquals("m1", received.headers().getFirst("machineId"));
        Map<String, byte[]> zip = TestSupport.unzip(received.body());
        String properties = new String(zip.get("properties.bin"));
        assertTrue(properties.contains("test reason") && properties.contains("update_track"), properties);
        // The test expects each entry as an int number followed by its bytes, with -1 at the end:
        // 1, 7, then 2, 8, 9, then -1.
        DataInputStream log = new DataInputStream(new ByteArrayInputStream(zip.get("error.eventlog")));
        assertEquals(1, log.readInt());
        assertEquals(7, log.readByte());
        assertEquals(2, log.readInt());
        assertArrayEquals(new byte[] {8, 9}, log.readNBytes(2));
        assertEquals(-1, log.readInt());
        assertTrue(answer.get().getBoolean("ok"));
        // A successful send prunes every entry it sent, which leaves the folder empty.
        assertEquals(0, ERROR_LOG.list().length);
    }

    @Test
    void failedSendKeepsEventLog() throws Exception {
        Files.write(new File(ERROR_LOG, "3").toPath(), new byte[] {1});
        // A 500 reply fails the send, so heartbeatFinished never runs and entry 3 remains.
        send(new Backend(500), "");
        assertNull(answer.get());
        assertEquals(1, ERROR_LOG.list().length);
        // Removed by hand so that later tests in the shared folder start with no entries.
        Files.delete(new File(ERROR_LOG, "3").toPath());
    }

    @Test
    void sendsPropertiesLargerThanFirstBuffer() throws Exception {
        // A 9000-character value, which must reach the backend whole as more than 8192 encoded
        // bytes.
        Received received = send(new Backend(200), "update.track=" + "x".repeat(9000));
        assertTrue(TestSupport.unzip(received.body()).get("properties.bin").length > 8192);
    }

    @Test
    void timedOutStateInfoIsNotWrittenAfterItIsReturned() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Every method call on this context spins until release opens and then returns an empty
        // Bundle array.
        BundleContext slow = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BundleContext.class}, (proxy, method, args) -> {
                    while (release.getCount() > 0) Thread.onSpinWait();
                    return new Bundle[0];
                });
        StateInfoCollector collector = new StateInfoCollector(slow, true);
        collector.start();
        // Gives up while the collector is still blocked inside the proxy.
        Map<String, Object> result = collector.getResult(1);
        // Releasing after the result is returned and joining lets collection finish; the returned
        // map must still be empty afterwards.
        release.countDown();
        collector.join();
        assertTrue(result.isEmpty(), result.toString());
    }
}
