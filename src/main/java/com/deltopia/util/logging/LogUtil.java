package com.deltopia.util.logging;

import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

/**
 * Sets up java.util.logging for the product's loggers.
 */
public final class LogUtil {

    /** System property with the level of the product's loggers: debug, info, warn, error. */
    public static final String LEVEL_PROPERTY = "com.deltopia.log.level"; //$NON-NLS-1$

    /** Roots of the product's logger names. */
    private static final String[] ROOTS = { "com.garmedor", "com.deltopia" }; //$NON-NLS-1$ //$NON-NLS-2$

    /** Strong references: java.util.logging holds loggers weakly and would drop their levels. */
    private static final java.util.logging.Logger[] CONFIGURED = new java.util.logging.Logger[ROOTS.length];

    private LogUtil() {
    }

    /**
     * Sets the level of the product's loggers from the system property {@value #LEVEL_PROPERTY}
     * (default info) and, for levels below info, gives them a console handler of that level
     * (the root handler only passes info and above). Repeated calls reconfigure.
     */
    public static synchronized void setupLogging() {
        final Level level = toLevel(System.getProperty(LEVEL_PROPERTY));
        for (int i = 0; i < ROOTS.length; i++) {
            final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ROOTS[i]);
            logger.setLevel(level);
            for (Handler h : logger.getHandlers()) {
                if (h instanceof OwnConsoleHandler) {
                    logger.removeHandler(h);
                }
            }
            if (level.intValue() < Level.INFO.intValue()) {
                final Handler handler = new OwnConsoleHandler();
                handler.setLevel(level);
                handler.setFormatter(new SimpleFormatter());
                logger.addHandler(handler);
                logger.setUseParentHandlers(false);
            } else {
                logger.setUseParentHandlers(true);
            }
            CONFIGURED[i] = logger;
        }
    }

    static Level toLevel(String name) {
        if (name == null) {
            return Level.INFO;
        }
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "trace": //$NON-NLS-1$
            case "all": //$NON-NLS-1$
                return Level.ALL;
            case "debug": //$NON-NLS-1$
                return Level.FINE;
            case "warn": //$NON-NLS-1$
            case "warning": //$NON-NLS-1$
                return Level.WARNING;
            case "error": //$NON-NLS-1$
                return Level.SEVERE;
            case "off": //$NON-NLS-1$
                return Level.OFF;
            default:
                return Level.INFO;
        }
    }

    private static final class OwnConsoleHandler extends ConsoleHandler {
    }
}
