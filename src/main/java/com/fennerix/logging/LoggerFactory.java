/*
 * Each call returns a new Logger named by the class's fully qualified name.
 */
package com.fennerix.logging;

public class LoggerFactory {
    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getName());
    }
}
