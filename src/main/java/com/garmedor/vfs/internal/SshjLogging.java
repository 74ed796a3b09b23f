/*
 * Quiets SSHJ log channels to WARN for two logging backends at once. configureSshjLogging first
 * writes an SLF4J simple-logger level property for each entry of LEVELS, leaving any property
 * already set untouched so a value given earlier, for example with -D, wins, then tries to set the
 * same levels directly on logback loggers. The logback step goes through reflection, so it needs
 * neither SLF4J nor logback at compile time and silently does nothing when they are absent.
 */
package com.garmedor.vfs.internal;

/**
 * Level defaults for SSHJ diagnostics: keeps noisy category channels on WARN.
 * Simple-logger system properties are only set if not already present; when logback
 * is the active SLF4J backend, the levels are set on its Logger instances via reflection.
 */
public final class SshjLogging {

    private static final String SIMPLE_LOG_PREFIX = "org.slf4j.simpleLogger.log.";

    /**
     * Each row is a logger name followed by a lower-case level keyword; the keyword is used
     * verbatim as a simple-logger property value and is mapped to a logback Level constant by
     * toLogbackField.
     */
    private static final String[][] LEVELS = {
        {"net.schmizz.sshj", "warn"},
        {"net.schmizz.sshj.transport", "warn"},
        {"net.schmizz.sshj.sftp", "warn"},
        {"net.schmizz.sshj.transport.TransportImpl", "warn"},
        {"net.schmizz.sshj.transport.KeyExchanger", "warn"},
        {"net.schmizz.sshj.connection.ConnectionImpl", "warn"},
        {"net.schmizz.sshj.connection.channel.direct.SessionChannel", "warn"},
        {"net.schmizz.sshj.DefaultConfig", "warn"},
        {"net.schmizz.sshj.common.SecurityUtils", "warn"},
        {"net.schmizz.sshj.transport.random.JCERandom", "warn"},
        {"net.schmizz.sshj.SSHClient", "warn"},
    };

    private SshjLogging() {
    }

    /** Apply simple and logback defaults at plugin startup (idempotent). */
    public static void configureSshjLogging() {
        for (String[] row : LEVELS) {
            String name = row[0];
            String level = row[1];
            String key = SIMPLE_LOG_PREFIX + name;
            if (System.getProperty(key) == null) {
                System.setProperty(key, level);
            }
        }
        applyLogbackLevelsIfPresent();
    }

    private static void applyLogbackLevelsIfPresent() {
        try {
            Class<?> loggerFactoryClass = Class.forName("org.slf4j.LoggerFactory");
            Object iLoggerFactory = loggerFactoryClass.getMethod("getILoggerFactory").invoke(null);
            if (iLoggerFactory == null) {
                return;
            }
            // Compares by class name rather than instanceof so no logback class has to be loadable
            // for the check; any other SLF4J binding stops here.
            if (!"ch.qos.logback.classic.LoggerContext".equals(iLoggerFactory.getClass().getName())) {
                return;
            }
            Class<?> levelClass = Class.forName("ch.qos.logback.classic.Level");
            for (String[] row : LEVELS) {
                String name = row[0];
                String levelLc = row[1];
                Object log =
                        iLoggerFactory
                                .getClass()
                                .getMethod("getLogger", String.class)
                                .invoke(iLoggerFactory, name);
                // For "warn" this reads the static field Level.WARN; the reflective setLevel
                // lookup needs the Level class object as its parameter type.
                Object level = levelClass.getField(toLogbackField(levelLc)).get(null);
                log.getClass().getMethod("setLevel", levelClass).invoke(log, level);
            }
        } catch (Throwable ignored) {
            // SLF4J or logback not available on the plugin classpath, etc.
        }
    }

    private static String toLogbackField(String simpleKeyword) {
        switch (simpleKeyword) {
            case "trace":
                return "TRACE";
            case "debug":
                return "DEBUG";
            case "info":
                return "INFO";
            case "warn":
                return "WARN";
            case "error":
                return "ERROR";
            // An unknown keyword falls back to INFO instead of making the reflective field lookup
            // fail.
            default:
                return "INFO";
        }
    }
}
