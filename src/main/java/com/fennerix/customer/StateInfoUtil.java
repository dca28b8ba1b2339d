/*
 * Builds a snapshot of this runtime, grouped under "system", "bundles" and, unless minimizeDelay
 * is set, "disk". The groups hold OS and Java details, each bundle's version and state from the
 * given context, and the usable bytes on the working directory's file store.
 */
package com.fennerix.customer;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * State info of this installation, keyed by its source.
 */
public class StateInfoUtil {
    private StateInfoUtil() {
    }

    /**
     * @param minimizeDelay leaves out the sources that take time to read (disk)
     */
    public static Map<String, Map<String, Object>> getAllStateInfo(BundleContext ctx, boolean minimizeDelay) {
        // LinkedHashMap keeps the groups in insertion order: system, then bundles, then disk.
        Map<String, Map<String, Object>> stateInfo = new LinkedHashMap<>();
        // Map.of rejects null values, so a missing system property makes this throw
        // NullPointerException.
        stateInfo.put("system", Map.of("osName", System.getProperty("os.name"),
                "osVersion", System.getProperty("os.version"),
                "javaVersion", System.getProperty("java.version"),
                "processors", Runtime.getRuntime().availableProcessors()));
        Map<String, Object> bundles = new HashMap<>();
        for (Bundle bundle : ctx.getBundles()) {
            // Bundles are keyed by symbolic name, so a later bundle with the same name replaces an
            // earlier one.
            bundles.put(bundle.getSymbolicName(), Map.of("version", bundle.getVersion(), "state", bundle.getState()));
        }
        stateInfo.put("bundles", Map.of("bundles", bundles));
        if (!minimizeDelay) {
            stateInfo.put("disk", Map.of("diskUsable", new File(".").getUsableSpace()));
        }
        return stateInfo;
    }
}
