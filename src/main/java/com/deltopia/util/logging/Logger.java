/*
 * Wraps a java.util.logging logger behind debug, info, warn and error methods. The package-private
 * constructor means instances come from LoggerFactory. Every public log method goes through one
 * private method, passing null when there is no throwable.
 */
package com.deltopia.util.logging;

import java.util.logging.Level;

/**
 * A named logger over java.util.logging: debug is FINE, info INFO, warn WARNING, error SEVERE.
 * Get one from {@link LoggerFactory}.
 */
public final class Logger {

    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return delegate.isLoggable(Level.INFO);
    }

    public boolean isWarnEnabled() {
        return delegate.isLoggable(Level.WARNING);
    }

    public boolean isErrorEnabled() {
        return delegate.isLoggable(Level.SEVERE);
    }

    public void debug(String message) {
        log(Level.FINE, message, null);
    }

    public void debug(String message, Throwable t) {
        log(Level.FINE, message, t);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void info(String message, Throwable t) {
        log(Level.INFO, message, t);
    }

    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    public void warn(String message, Throwable t) {
        log(Level.WARNING, message, t);
    }

    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    public void error(String message, Throwable t) {
        log(Level.SEVERE, message, t);
    }

    /**
     * The level check comes before logp. For example, if the delegate's effective level is INFO, a
     * call to debug uses FINE, which is below INFO, so the message is dropped and logp is never
     * called. Messages are always logged with the logger's own name as the source class, and the
     * source method is null.
     */
    private void log(Level level, String message, Throwable t) {
        if (delegate.isLoggable(level)) {
            // the logger name is the source: caller inference would only find this wrapper
            delegate.logp(level, delegate.getName(), null, message, t);
        }
    }
}
