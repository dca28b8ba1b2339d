package com.fennerix.tightser;

import java.nio.ByteBuffer;

/**
 * Writes a value that Tightser has no encoding for.
 */
public interface TightserSerializer {
    /**
     * @return number of bytes written
     */
    int write(Object value, ByteBuffer buffer);
}
