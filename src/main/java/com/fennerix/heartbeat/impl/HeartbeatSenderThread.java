/*
 * Builds and uploads one heartbeat on its own daemon thread. It gathers state info, non-default
 * program settings, the reason and event-log status into a properties map, serializes that with
 * Tightser as the first compressed entry, and appends each non-empty event log as its own entry.
 * It then POSTs the bytes with identifying headers and hands any JSON body to the callback.
 * Uploaded event-log entries are pruned only after the HTTP request has completed. The constructor
 * captures every input, run calls send once, and abort interrupts the blocking wait.
 */
package com.fennerix.heartbeat.impl;

import com.fennerix.events.EventCategory;
import com.fennerix.events.EventLog;
import com.fennerix.events.EventLogs;
import com.fennerix.events.EventSettings;
import com.fennerix.http.HttpRequest;
import com.fennerix.http.HttpRequestException;
import com.fennerix.http.HttpRequestService;
import com.fennerix.http.HttpResponseHeaders;
import com.fennerix.http.StringBodyHandler;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.osgi.ProductInfo;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.Setting;
import com.fennerix.tightser.Tightser;
import com.fennerix.tightser.TightserSerializer;
import com.fennerix.updater.ProductVersion;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * Thread sending heartbeat.
 */
public class HeartbeatSenderThread extends Thread {

    /**
     * Name given to every sender thread by the constructor.
     */
    public static final String THREAD_NAME = "heartbeat-sender";

    /** Logger */
    private static final Logger log = LoggerFactory.getLogger(HeartbeatSenderThread.class);
    
    private final BundleContext context;
    private final HttpRequestService httpService;
    private final String heartbeatUrl;
    private final String machineId;
    private final String organizationId;
    private final UUID licenseInstanceId;
    private final String masterMachineId;
    private final String masterInstallId;
    private final String reason;
    private final boolean minimizeDelay;
    private final HeartbeatSenderCallback callback;
    
    /**
     * Set at construction, so getAge measures from then rather than from thread start.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Only read by run's interrupt log message; abort sets it before interrupting.
     */
    private boolean aborted = false;
    /**
     * Static, so it is set once when the class is initialized and shared by every instance; send
     * uses it to force quick collection during the first five minutes.
     */
    private static final long firstInit = System.currentTimeMillis();

    /**
     * Fallback given to Tightser.write in compressProperties; whatever value it receives is
     * written as its toString() text.
     */
    private static TightserSerializer fallbackSerializer = new TightserSerializer() {

        @Override
        public int write(Object value, ByteBuffer buffer) {
            return Tightser.write(value.toString(), buffer);
        }
    };

    /**
     * run calls heartbeatFinished with parsed JSON or null on success, and heartbeatFailed on any
     * exception other than an interrupt; on interrupt neither is called.
     */
    public interface HeartbeatSenderCallback {
        void heartbeatFinished(JSONObject response);
        
        void heartbeatFailed(Exception e);
    }
    
    public HeartbeatSenderThread(BundleContext context,
            HttpRequestService httpService, String heartbeatUrl, 
            String machineId, UUID licenseInstanceId, String organizationId, 
            String masterMachineId, String masterInstallId, 
            String reason, boolean minimizeDelay,
            HeartbeatSenderCallback callback) {
        super(THREAD_NAME);
        // Daemon, so a pending heartbeat does not keep the JVM from exiting.
        setDaemon(true);
        this.context = context;
        this.httpService = httpService;
        this.heartbeatUrl = heartbeatUrl;
        this.machineId = machineId;
        this.organizationId = organizationId;
        this.licenseInstanceId = licenseInstanceId;
        this.masterMachineId = masterMachineId;
        this.masterInstallId = masterInstallId;
        this.reason = reason;
        this.minimizeDelay = minimizeDelay;
        this.callback = callback;
    }
    
    /**
     * Milliseconds since this object was constructed.
     */
    public long getAge() {
        return System.currentTimeMillis() - startTime;
    }
    
    /**
     * The interrupt unblocks the wait on the HTTP future in send, and the resulting
     * InterruptedException makes run return without calling the callback.
     */
    public void abort() {
        aborted = true;
        log.debug("Alive: " + isAlive());
        interrupt();
    }
    
    /**
     * Failures are logged and passed to the callback's heartbeatFailed, and heartbeatFinished may
     * receive null when the response is not usable JSON.
     */
    @Override
    public void run() {
        JSONObject response;
        try {
            // InterruptedException is caught before the general catch, so an abort is only logged
            // as a warning and reported to neither callback method.
            response = send();
        } catch (InterruptedException e) {
            log.warn("Interrupted sending heartbeat (aborted: " + aborted + ")");
            return;
        } catch (Exception e) {
            log.warn("Failed to send heartbeat: " + reason, e);
            if (callback != null) callback.heartbeatFailed(e);
            return;
        }
        // Reached only when send returned normally; response may be null.
        if (callback != null) callback.heartbeatFinished(response);
    }
    
    /**
     * Steps run in a fixed order. Properties are built and serialized first, so they become the
     * first compressor entry, and event logs follow. Headers are then assembled and the request is
     * sent. Logs are pruned only after the response arrives, so a failed upload keeps the entries
     * for the next heartbeat.
     */
    private JSONObject send() throws HeartbeatException, InterruptedException {
        // Compressed data to upload.
        InMemoryCompressor compressor = new InMemoryCompressor();

        // Upload properties.
            Map<String, Object> properties = new HashMap<String, Object>();
            
            // Copied into a local so the final field stays unchanged. Within five minutes of class
            // initialization every heartbeat runs in quick mode; for example, one triggered at
            // minute 3 sets quick even when minimizeDelay is false.
            boolean myMinimizeDelay = minimizeDelay;
            if (System.currentTimeMillis() - firstInit < TimeUnit.MINUTES.toMillis(5)) {
                myMinimizeDelay = true;
            }
            if (myMinimizeDelay) {
                properties.put("quick", true);
            }
            // The collector runs as its own thread and its result is merged into properties; if it
            // is still alive after getResult returns, it is aborted rather than left running.
            StateInfoCollector stateInfoCollector = new StateInfoCollector(context, myMinimizeDelay);
            stateInfoCollector.start();
            properties.putAll(stateInfoCollector.getResult(50000L));
            if (stateInfoCollector.isAlive()) {
                stateInfoCollector.abort();
            }
                    
            
            // Add any non-default program settings
            Map<String, Object> settings = getNonDefaultProgramSettings();
            // A null map (no ProgramSettings instance) and an empty map both leave programsettings
            // out.
            if (settings != null) {
                if (!settings.isEmpty()) {
                    properties.put("programsettings", settings);
                }
            }

            if (reason != null) {
                properties.put("heartbeatReason", reason);
            }
            
            // Add metadata on event logs
            Map<String,Object> eventLogMetadata = new HashMap<>();
            // Every category gets an entry even without an open log: the state is closed, active,
            // or inactive when no open log exists.
            for (EventCategory category : EventCategory.values()) {
                Map<String,Object> categoryMetadata = new HashMap<>();
                
                EventLog eventLog = EventLogs.getOpenLogs().get(category);
                if (eventLog != null) {
                    if (eventLog.isClosed()) {
                        categoryMetadata.put("state", "closed");
                    } else {
                        categoryMetadata.put("state", "active");
                    }
                } else {
                    categoryMetadata.put("state", "inactive");
                }
                    
                Exception lastException = EventLogs.getLastException(category);
                if (lastException != null) {                
                    if (lastException.getCause() != null) {
                        // The cause is appended after " > ", so a wrapped exception reports both
                        // its own and its cause's text in one string.
                        categoryMetadata.put("lastException", lastException.toString() + " > " + lastException.getCause().toString());
                    } else {
                        categoryMetadata.put("lastException", lastException.toString());
                    }
                }
                
                // Keys are lowercased category names, matching the .eventlog entry names written
                // below.
                eventLogMetadata.put(category.toString().toLowerCase(), categoryMetadata);
            }
            properties.put("eventLog", eventLogMetadata);
            

            try {
                // A serialization failure aborts the heartbeat before any log is read or any
                // request is sent.
                compressProperties(properties, compressor);
            } catch (IOException e) {
                throw new HeartbeatException("Failed to serialize properties", e);
            }
        
        // Upload event logs.
        Map<EventCategory, Long> eventLogsToPrune = new HashMap<>();
        
        // Update EventSettings
        try {
            // A failure here is only logged, and the heartbeat goes out regardless.
            EventLogs.updateEventSettings(new EventSettings(
                    ProgramSettings.instance().get(ProgramSettings.VSCOPE_LOGGING_UPLOAD_LOG_BACKENDEVENT),
                    ProgramSettings.instance().get(ProgramSettings.VSCOPE_LOGGING_UPLOAD_LOG_FRONTENDEVENT),
                    ProgramSettings.instance().get(ProgramSettings.VSCOPE_LOGGING_UPLOAD_LOG_ERROR),
                    ProgramSettings.instance().get(ProgramSettings.VSCOPE_LOGGING_UPLOAD_LOG_OTHER)));
        } catch (Exception e) {            
            log.error("Failed to update EventSettings", e);
        }
        
        // A read or compression failure in any category aborts the whole heartbeat; nothing has
        // been pruned at that point, so no entries are lost.
        for (Map.Entry<EventCategory, EventLog> e : EventLogs.getOpenLogs().entrySet()) {            
            EventCategory category = e.getKey();
            try {
                // Skip empty categories
                if (e.getValue().readCount() == 0) continue;
                
                // Compress event logs.
                long pruneCount = compressEventLog(e.getValue(), 
                        category.toString().toLowerCase() + ".eventlog", compressor);
                // Remember the last entry to prune after heartbeat is successfully sent to backend
                if (pruneCount > 0) {
                    // Holds the key of the last entry written per category; a return of -1 (no
                    // entries read) is not recorded.
                    eventLogsToPrune.put(category, pruneCount);
                }
            } catch (Exception ex) {
                throw new HeartbeatException("Failed to compress event log: " + category, ex);
            }
        }
        
        // Prepare request.
            Map<String, Object> headersMap = new LinkedHashMap<String, Object>();
            // LinkedHashMap keeps headers in insertion order; the optional identifiers below are
            // added only when non-null.
            headersMap.put("heartbeatVersion", "3");
            if (reason != null) {
                headersMap.put("heartbeatReason", reason);
            }
            headersMap.put("installId", ProgramSettings.instance().getInstallId());
            headersMap.put("machineId", machineId);
            if (licenseInstanceId != null) 
                headersMap.put("licenseInstanceId", licenseInstanceId);
            if (organizationId != null) 
                headersMap.put("organizationId", organizationId);
            if (masterMachineId != null) 
                headersMap.put("masterMachineId", masterMachineId);
            if (masterInstallId != null) 
                headersMap.put("masterInstallId", masterInstallId);
            headersMap.put("productVariant", ProductInfo.getVariant());
            headersMap.put("productVersion", ProductInfo.getVersion());
            headersMap.put("productBuildRevision", ProductInfo.getBuildRevision());
            headersMap.put("productArch", ProductVersion.getCurrentArch());
            headersMap.put("updateTrack", ProgramSettings.instance().get(ProgramSettings.UPDATE_TRACK));
            // Copied from the collected properties, so it is null when the collector did not
            // supply availableUpdate.
            headersMap.put("availableUpdate", properties.get("availableUpdate"));
            if (properties != null) {
                try {
                    // A non-String value throws ClassCastException, which is caught below, so it
                    // only costs these optional headers.
                    String vsyncFolderId = (String)properties.get("vsyncFolderId");
                    if (vsyncFolderId != null && !vsyncFolderId.isBlank()) {
                        headersMap.put("vsyncFolderId", vsyncFolderId);
                    }                    
                    // Both graph ids write the same graphId header, so when both are present
                    // kevas3GraphId, written second, wins.
                    Object gid = properties.get("kevas2GraphId");
                    if (gid != null) headersMap.put("graphId", gid.toString());
                    gid = properties.get("kevas3GraphId");
                    if (gid != null) headersMap.put("graphId", gid.toString());
                } catch (Exception e) {
                    log.warn("Failed to add additional headers", e);
                }
            }
            
            // Get compressed data.
            byte[] compressedData = compressor.close();
        
        // Send request.
        HttpRequest httpRequest = new HttpRequest(UUID.randomUUID(), "POST", heartbeatUrl, 
                headersMap, compressedData);
        
        // Collects the response body as a string, which is read after the headers arrive.
        StringBodyHandler bodyHandler = new StringBodyHandler();
        HttpResponseHeaders responseHeaders;
        try {
            // Blocks on the future. ExecutionException is unwrapped to its cause, and
            // InterruptedException is rethrown unchanged so run can treat it as an abort.
            responseHeaders = httpService.executeHttpRequest(httpRequest, bodyHandler).get();
        } catch (InterruptedException e) {
            throw e;
        } catch (ExecutionException e) {
            throw new HeartbeatException("Failed HTTP request: " + httpRequest, e.getCause());
        } catch (HttpRequestException e) {
            throw new HeartbeatException("Failed HTTP request: " + httpRequest, e);
        }
        
        // Prunes each uploaded log up to the last key written. A prune failure makes the heartbeat
        // report failure even though the upload itself completed.
        for (Map.Entry<EventCategory, Long> e : eventLogsToPrune.entrySet()) {
            final EventLog eventLog = EventLogs.getLog(e.getKey());
            try {
                eventLog.prune(e.getValue());
            } catch (IOException ex) {
                throw new HeartbeatException("Failed to prune old entries from event log: " + e.getKey(), ex);
            }
        }
        
        // Parse response
        String contentType = responseHeaders.getContentType();
        // Only an exact application/json content type is parsed; any other type, an empty body or
        // unparseable JSON yields null rather than an exception.
        if (contentType != null && contentType.equals("application/json")) {
            String jsonUnparsed = bodyHandler.getString();
            if (jsonUnparsed != null && !jsonUnparsed.isEmpty()) {
                try {
                    return new JSONObject(jsonUnparsed);
                } catch (Exception e) {
                    log.warn("Failed to parse heartbeat json response", e);
                }
            } else {
                log.debug("No heartbeat json body");
            }
        } else {
            log.warn("Unhandled response content type: " + contentType);
        }
        return null;
    }
    
    /**
     * Tries buffers of 8192, 16384, 32768 and 65536 bytes, doubling after each
     * BufferOverflowException. Once the size reaches 131072 it exceeds the 64 KiB cap, and the
     * last overflow is wrapped in an IOException.
     */
    private static void compressProperties(Map<String, Object> properties, 
            InMemoryCompressor compressor) throws IOException {
        // Automatically increase buffer size if properties are too large.
        int bufferSize = 8192;
        BufferOverflowException ex = null;
        while (bufferSize <= 1024 * 64) {
            byte[] buffer = new byte[bufferSize];
            ByteBuffer buf = ByteBuffer.wrap(buffer);
            
            try {
                Tightser.write(properties, buf, fallbackSerializer);
                // Only the bytes actually written, up to buf.position(), go into properties.bin.
                compressor.newEntry("properties.bin").write(buffer, 0, buf.position());
                return;
            } catch (BufferOverflowException e) {
                bufferSize *= 2;
                ex = e;
            }
        }
        
        throw new IOException("Serialized properties too large for buffer", ex);
    }
    
    /**
     * Compress entries from event log.
     * 
     * @param log Event log to compress.
     * @param entryName Name of the compressor entry to write to.
     * @param compressor Compressor to write entries to.
     * @return last entry to prune after successfully uploading data, or -1 if none
     * @throws IOException if unable to read entry from log or compressor errors
     */
    private static long compressEventLog(EventLog log, String entryName, InMemoryCompressor compressor) 
            throws IOException {
        // Each record is a 4-byte length followed by the entry bytes, and a length of -1 ends the
        // stream; for example, entries of 3 and 5 bytes give 3, three bytes, 5, five bytes, -1.
        OutputStream out = compressor.newEntry(entryName);
        DataOutput dataOut = new DataOutputStream(out);
        Iterator<Map.Entry<Long, byte[]>> eventLogIter = log.read();
        long firstEntry = -1;
        long lastEntry = -1;
        while (eventLogIter.hasNext()) {
            Map.Entry<Long, byte[]> entry; 
            try {
                // Iterator failures surface as RuntimeException and are rethrown as IOException
                // naming the target entry.
                entry = eventLogIter.next();
            } catch (RuntimeException e) {
                throw new IOException(
                        "Failed to read next entry in event log destined for: " + entryName, e);
            }
            byte[] data = entry.getValue();
            dataOut.writeInt(data.length);
            dataOut.write(data);
            if (firstEntry < 0) { 
                firstEntry = entry.getKey();
            }
            // Keys are taken in iteration order, so the last one seen is the value send later
            // passes to prune.
            lastEntry = entry.getKey();
        }
        dataOut.writeInt(-1);
        // Stays -1 when the iterator yielded no entries, so send records no pruning for this log.
        return lastEntry;
    }
   
    /**
     * Collects settings whose current value differs from the default by Objects.equals, so null
     * values compare without error. Ids have dots replaced by underscores, so a.b becomes a_b.
     * Returns null when there is no ProgramSettings instance.
     */
    private static Map<String,Object> getNonDefaultProgramSettings() {
        if (ProgramSettings.instance() != null) {
            Map<String,Object> settings = new LinkedHashMap<>();
            Collection<Setting<?>> definedSettings = ProgramSettings.listDefined();
            for (Setting<?> setting : definedSettings) {
                Object value = ProgramSettings.instance().get(setting);
                if (!Objects.equals(value, setting.getDefaultValue())) {
                    String settingName = setting.getId().replace(".", "_");
                    settings.put(settingName, value);
                }
            }
            return settings;
        } else {
            return null;
        }
    }
}
