/*
 * Keeps one EventLog for each uploaded category in static maps that all callers share, with every
 * method guarded by the class lock. updateEventSettings opens a folder under eventlogs/ in the
 * loaded program settings' data folder for each newly uploaded category. It closes and drops the
 * logs of categories that are no longer uploaded. ProgramSettings.load must have run first, as
 * instance() is null until then.
 */
package com.fennerix.events;

import com.fennerix.setting.ProgramSettings;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * The open event logs, under eventlogs/ in the data folder, and the last failure of each.
 */
public class EventLogs {
    private static final Map<EventCategory, EventLog> openLogs = new EnumMap<>(EventCategory.class);
    private static final Map<EventCategory, Exception> lastExceptions =
            new EnumMap<>(EventCategory.class);

    private EventLogs() {
    }

    /**
     * Opens the logs of the uploaded categories and closes and drops the others.
     */
    public static synchronized void updateEventSettings(EventSettings settings) {
        File folder = new File(ProgramSettings.instance().getDataFolder(), "eventlogs");
        for (EventCategory category : EventCategory.values()) {
            if (!settings.isUploaded(category)) {
                // An open log stays open across calls; it is reopened only after its category is
                // switched off and then on again.
                EventLog log = openLogs.remove(category);
                if (log != null) {
                    log.close();
                }
            } else if (!openLogs.containsKey(category)) {
                try {
                    // The folder is the lower-cased enum name, for example ERROR gives
                    // eventlogs/error.
                    openLogs.put(category, new EventLog(new File(folder, category.toString().toLowerCase())));
                } catch (IOException e) {
                    // The category stays unopened and the failure stays recorded, even after a
                    // later open succeeds.
                    lastExceptions.put(category, e);
                }
            }
        }
    }

    public static synchronized Map<EventCategory, EventLog> getOpenLogs() {
        // A copy, so callers can iterate it without holding the lock; changes to it don't reach
        // the open logs.
        return new EnumMap<>(openLogs);
    }

    public static synchronized EventLog getLog(EventCategory category) {
        return openLogs.get(category);
    }

    public static synchronized Exception getLastException(EventCategory category) {
        return lastExceptions.get(category);
    }
}
