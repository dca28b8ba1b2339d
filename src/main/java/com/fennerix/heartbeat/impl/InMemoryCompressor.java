package com.fennerix.heartbeat.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive built in memory; each entry is written through the stream newEntry returns, until
 * the next entry is started.
 */
class InMemoryCompressor {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final ZipOutputStream zip = new ZipOutputStream(bytes);

    OutputStream newEntry(String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // The zip stream itself is returned; closing it ends the whole archive, so callers must
        // not.
        return zip;
    }

    /**
     * @return the bytes of the finished zip
     */
    byte[] close() {
        try {
            // Closing finishes the last entry and writes the central directory, without which the
            // bytes are no readable zip.
            zip.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
