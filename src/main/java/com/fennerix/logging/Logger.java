/*
 * Maps debug, info, warn and error onto the java.util.logging levels FINE, INFO, WARNING and
 * SEVERE of a logger with the given name. debugp builds a debug message piece by piece through
 * Params, which appends " name=value" on each p call. The message is logged at FINE when log() is
 * called.
 */
package com.fennerix.logging;

import java.util.logging.Level;

/**
 * Logger over java.util.logging; debug is logged at FINE.
 */
public class Logger {
    private final java.util.logging.Logger logger;

    Logger(String name) {
        logger = java.util.logging.Logger.getLogger(name);
    }

    public void debug(String msg) {
        logger.log(Level.FINE, msg);
    }

    public void debug(String msg, Throwable t) {
        logger.log(Level.FINE, msg, t);
    }

    public void info(String msg) {
        logger.log(Level.INFO, msg);
    }

    public void warn(String msg) {
        logger.log(Level.WARNING, msg);
    }

    public void warn(String msg, Throwable t) {
        logger.log(Level.WARNING, msg, t);
    }

    public void error(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }

    /**
     * Debug message with name=value pairs added by p, logged by log.
     */
    public Params debugp(String msg) {
        return new Params(msg);
    }

    /**
     * Params is an inner class so that log() can use the enclosing logger's debug.
     */
    public class Params {
        private final StringBuilder msg;

        private Params(String msg) {
            this.msg = new StringBuilder(msg);
        }

        public Params p(String name, Object value) {
            // debugp("sent").p("bytes", 12).log() logs "sent bytes=12", and a null value shows as
            // "null". The text is built even when FINE is disabled.
            msg.append(' ').append(name).append('=').append(value);
            return this;
        }

        public void log() {
            debug(msg.toString());
        }
    }
}
