/*
 * Sends heartbeats from a single-threaded scheduler. activate reads the framework properties,
 * loads program settings, and starts a fixed-rate schedule whose first run is immediate. Every
 * send, scheduled or requested through heartbeat, goes through heartbeatDirect. It starts a new
 * HeartbeatSenderThread and either skips or aborts one that is still running. The sender reports
 * back through heartbeatFinished or heartbeatFailed, which only log. Changing the interval
 * restarts the schedule, with its first run one full interval later.
 */
package com.fennerix.heartbeat.impl;

import com.fennerix.heartbeat.HeartbeatService;
import com.fennerix.http.HttpRequestService;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * Declarative Services component: sends a scheduled heartbeat at activation and every interval,
 * and extra ones on request, each in its own HeartbeatSenderThread.
 */
public class HeartbeatServiceImpl implements HeartbeatService, HeartbeatSenderThread.HeartbeatSenderCallback {
    private static final Logger log = LoggerFactory.getLogger(HeartbeatServiceImpl.class);

    /** An earlier sender older than this is aborted by the next heartbeat. */
    private static final long MAX_SENDER_AGE = TimeUnit.MINUTES.toMillis(10);

    /** Set by Declarative Services before activate. */
    HttpRequestService httpService;

    private BundleContext context;
    private String heartbeatUrl;
    private String machineId;
    private UUID licenseInstanceId;
    private String organizationId;
    private String masterMachineId;
    private String masterInstallId;
    private int interval;
    private ScheduledExecutorService scheduler;
    /**
     * Handle of the current periodic task; schedule cancels it and replaces it.
     */
    private ScheduledFuture<?> scheduledHeartbeats;
    /**
     * The last sender started; it is read and replaced only under the object lock in
     * heartbeatDirect.
     */
    private HeartbeatSenderThread sender;

    protected void activate(BundleContext context) throws IOException {
        this.context = context;
        heartbeatUrl = context.getProperty("heartbeat.url");
        // The interval is in minutes, as schedule uses TimeUnit.MINUTES, and defaults to 60. Text
        // that isn't a number throws NumberFormatException and fails activation.
        interval = Integer.parseInt(getProperty("heartbeat.interval", "60"));
        // Defaults to the local host name; failing that lookup throws UnknownHostException, which
        // is an IOException.
        machineId = getProperty("heartbeat.machineId", InetAddress.getLocalHost().getHostName());
        String license = context.getProperty("heartbeat.licenseInstanceId");
        // A license id that isn't valid UUID text throws IllegalArgumentException from activate.
        licenseInstanceId = license != null ? UUID.fromString(license) : null;
        organizationId = context.getProperty("heartbeat.organizationId");
        masterMachineId = context.getProperty("heartbeat.masterMachineId");
        masterInstallId = context.getProperty("heartbeat.masterInstallId");
        // Loaded before scheduling starts, because heartbeats carry the install id from these
        // settings. The default folder "data" is relative to the working directory.
        ProgramSettings.load(new File(getProperty("fennerix.data", "data")));
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // A delay of 0 runs the first scheduled heartbeat at once on the scheduler thread.
        schedule(0);
    }

    protected void deactivate() {
        // This interrupts a running scheduler task and drops queued ones. A sender thread that has
        // already started runs on its own thread and is not stopped here.
        scheduler.shutdownNow();
    }

    private String getProperty(String name, String defaultValue) {
        String value = context.getProperty(name);
        return value != null ? value : defaultValue;
    }

    private synchronized void schedule(long delay) {
        if (scheduledHeartbeats != null) {
            // cancel(false) lets a run in progress finish and stops only the future runs.
            scheduledHeartbeats.cancel(false);
        }
        // Each run is unforced, so it is skipped while a sender younger than MAX_SENDER_AGE is
        // still alive.
        scheduledHeartbeats = scheduler.scheduleAtFixedRate(() -> heartbeatDirect("Scheduled", true, false),
                delay, interval, TimeUnit.MINUTES);
    }

    @Override
    public void heartbeat(String reason) {
        // Runs on the scheduler thread, so the caller never waits for the lock. Once deactivate
        // has shut the scheduler down, execute throws RejectedExecutionException.
        scheduler.execute(() -> heartbeatDirect(reason, false, false));
    }

    /**
     * While an earlier sender runs, it is aborted when forced or older than ten minutes, else
     * this heartbeat is skipped.
     */
    @Override
    public synchronized void heartbeatDirect(String reason, boolean scheduled, boolean forced) {
        if (sender != null && sender.isAlive()) {
            // For example, an unforced call with a live 4-minute-old sender is skipped. A
            // 12-minute-old sender, or any forced call, aborts the old sender and starts a new
            // one.
            if (!forced && sender.getAge() <= MAX_SENDER_AGE) {
                log.info("Heartbeat skipped, an earlier one is still being sent: " + reason);
                return;
            }
            sender.abort();
        }
        sender = new HeartbeatSenderThread(context, httpService, heartbeatUrl, machineId, licenseInstanceId,
                organizationId, masterMachineId, masterInstallId, reason, !scheduled, this);
        // start returns at once, so the lock is held only while the thread is created.
        sender.start();
    }

    @Override
    public int getHeartbeatInterval() {
        return interval;
    }

    @Override
    public synchronized void setHeartbeatInterval(int minutes) {
        if (minutes < 1) {
            throw new IllegalArgumentException("Heartbeat interval must be at least 1 minute: " + minutes);
        }
        interval = minutes;
        // The delay equals the new interval. setHeartbeatInterval(3) sends the next scheduled
        // heartbeat after 3 minutes and then every 3 minutes.
        schedule(minutes);
    }

    @Override
    public void heartbeatFinished(JSONObject response) {
        log.info("Heartbeat sent, answer: " + response);
    }

    @Override
    public void heartbeatFailed(Exception e) {
        log.info("Heartbeat failed: " + e.getMessage());
    }
}
