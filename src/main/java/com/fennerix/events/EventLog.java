package com.fennerix.events;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * The event log of one category: a folder with one file an entry, named by its number.
 */
public class EventLog {
    private final File folder;
    /**
     * Volatile so a close from EventLogs is seen by other threads holding this log.
     */
    private volatile boolean closed = false;

    EventLog(File folder) throws IOException {
        this.folder = folder;
        Files.createDirectories(folder.toPath());
    }

    private long[] numbers() {
        // Only all-digit names count as entries; list gives null for a missing or unreadable
        // folder, which reads as empty.
        String[] names = folder.list((dir, name) -> name.matches("\\d+"));
        // Sorted as numbers, so 10 comes after 2.
        return names == null ? new long[0]
                : Arrays.stream(names).mapToLong(Long::parseLong).sorted().toArray();
    }

    /**
     * @return entries in number order; next throws UncheckedIOException when an entry can't be read
     */
    public Iterator<Map.Entry<Long, byte[]>> read() {
        // The numbers are listed once, up front, and later entries are not seen; each file is read
        // only when next reaches it.
        return Arrays.stream(numbers()).mapToObj(number -> {
            try {
                byte[] data = Files.readAllBytes(new File(folder, Long.toString(number)).toPath());
                return (Map.Entry<Long, byte[]>) new AbstractMap.SimpleEntry<>(number, data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).iterator();
    }

    public int readCount() {
        return numbers().length;
    }

    /**
     * Deletes the entries up to and including upTo.
     */
    public void prune(long upTo) throws IOException {
        // Entries above upTo, such as ones added after a read, are kept.
        for (long number : numbers()) {
            if (number <= upTo) {
                Files.delete(new File(folder, Long.toString(number)).toPath());
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    void close() {
        closed = true;
    }
}
