package com.fennerix.tightser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Compact binary encoding: one tag byte, then the value. Strings are a length and UTF-8 bytes,
 * maps a count and key/value pairs, collections a count and items. A full buffer throws
 * BufferOverflowException.
 */
public class Tightser {
    /**
     * The tag values fix the written bytes; changing one changes the encoding.
     */
    private static final byte NULL = 0, BOOLEAN = 1, INTEGER = 2, LONG = 3, DOUBLE = 4, STRING = 5,
            MAP = 6, COLLECTION = 7;

    private Tightser() {
    }

    public static int write(Object value, ByteBuffer buffer) {
        return write(value, buffer, null);
    }

    /**
     * @param fallback writes values of other types; without one they are refused
     * @return number of bytes written
     */
    public static int write(Object value, ByteBuffer buffer, TightserSerializer fallback) {
        // Kept so each nested write returns its own length.
        int start = buffer.position();
        // On BufferOverflowException the bytes already put stay in the buffer.
        if (value == null) {
            buffer.put(NULL);
        } else if (value instanceof Boolean b) {
            buffer.put(BOOLEAN).put((byte) (b ? 1 : 0));
        } else if (value instanceof Integer i) {
            // Multi-byte values follow the buffer's byte order, big-endian by default; an Integer
            // takes 5 bytes.
            buffer.put(INTEGER).putInt(i);
        } else if (value instanceof Long l) {
            buffer.put(LONG).putLong(l);
        } else if (value instanceof Double d) {
            buffer.put(DOUBLE).putDouble(d);
        } else if (value instanceof String s) {
            // The length counts UTF-8 bytes, not chars: "é" writes the tag, length 2 and 2 bytes,
            // 7 in all.
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            buffer.put(STRING).putInt(bytes.length).put(bytes);
        } else if (value instanceof Map<?, ?> map) {
            // Entries go in the map's iteration order, which a HashMap does not fix.
            buffer.put(MAP).putInt(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                write(e.getKey(), buffer, fallback);
                write(e.getValue(), buffer, fallback);
            }
        } else if (value instanceof Collection<?> items) {
            buffer.put(COLLECTION).putInt(items.size());
            for (Object item : items) {
                write(item, buffer, fallback);
            }
        } else if (fallback != null) {
            // No tag is written before the fallback's bytes.
            fallback.write(value, buffer);
        } else {
            throw new IllegalArgumentException("Cannot serialize " + value.getClass().getName());
        }
        return buffer.position() - start;
    }
}
