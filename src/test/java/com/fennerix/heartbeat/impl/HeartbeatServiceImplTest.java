/*
 * Drives one HeartbeatServiceImpl, activated once with a local backend on an embedded framework,
 * through schedules, direct and forced heartbeats, interval changes and HeartbeatConsoleCommands.
 * The tests share the service and the backend's received list, so each looks for heartbeats by
 * reason rather than by count. Each test and lifecycle method is limited to 60 seconds.
 */
package com.fennerix.heartbeat.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.heartbeat.impl.TestSupport.Backend;
import com.fennerix.http.impl.HttpRequestServiceImpl;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class HeartbeatServiceImplTest {
    private static Backend backend;
    private static HeartbeatServiceImpl service = new HeartbeatServiceImpl();

    @BeforeAll
    static void activate() throws Exception {
        backend = new Backend(200);
        service.httpService = new HttpRequestServiceImpl();
        // The map becomes the framework configuration, which activate reads back through
        // getProperty; heartbeats use the shared test data folder.
        service.activate(TestSupport.context(Map.of("heartbeat.url", backend.url(), "heartbeat.machineId", "m2",
                "fennerix.data", TestSupport.DATA.getPath())));
        // Awaited before any test, as a forced heartbeat of a test would abort it.
        backend.await("Scheduled");
    }

    @AfterAll
    static void deactivate() {
        service.deactivate();
    }

    @Test
    void sendsScheduledHeartbeatAtStart() throws Exception {
        assertEquals("m2", backend.await("Scheduled").headers().getFirst("machineId"));
    }

    @Test
    void heartbeatDirectReachesBackend() throws Exception {
        service.heartbeatDirect("direct", false, true);
        backend.await("direct");
    }

    @Test
    void heartbeatWhileOneIsSentIsSkippedUnlessForced() throws Exception {
        // "a" is forced, and "b" follows unforced while "a" is still sending, so "b" is skipped.
        // "d" is forced and aborts "c" if it is still running, and "d" must arrive.
        service.heartbeatDirect("a", false, true);
        service.heartbeatDirect("b", false, false);
        backend.await("a");
        service.heartbeatDirect("c", false, true);
        service.heartbeatDirect("d", false, true);
        backend.await("d");
        assertTrue(backend.received.stream().noneMatch(r -> "b".equals(r.reason())));
    }

    @Test
    void intervalIsSetAndBelowOneRefused() {
        service.setHeartbeatInterval(3);
        // The refused 0 leaves the interval at 3.
        assertThrows(IllegalArgumentException.class, () -> service.setHeartbeatInterval(0));
        assertEquals(3, service.getHeartbeatInterval());
    }

    @Test
    void consoleCommandsUseTheBoundService() throws Exception {
        HeartbeatConsoleCommands commands = new HeartbeatConsoleCommands();
        commands.bind(service);
        // Skipped while an earlier heartbeat is still being sent, so asked again until it arrives.
        while (backend.received.stream().noneMatch(r -> "x".equals(r.reason()))) {
            commands.heartbeat("x");
            Thread.sleep(1000);
        }
        // The interval is set through the commands and read back through them.
        commands.heartbeatInterval(7);
        assertEquals(7, commands.heartbeatInterval());
    }
}
