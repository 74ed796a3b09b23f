/*
 * Records the start, end, failure and duration of SFTP calls and runs a background watchdog that
 * warns about calls still running past a threshold. The system properties are read once when the
 * class loads, and all instrumentation stays off unless the audit flag is set. start() puts an
 * InFlight record into a shared concurrent map and returns it as an opaque token. done() or fail()
 * removes that record and logs the duration. timeIO and runIO wrap a body in that
 * start-then-done-or-fail sequence, while a single daemon thread polls the same map to report
 * stalls and optionally dump every thread's stack.
 */
package com.garmedor.vfs.provider.sftp.sshj;

import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lightweight SFTP call instrumentation + stall watchdog.
 *
 * <p>Enable with JVM props:
 * <ul>
 *   <li>{@code -Ddw.sftp.audit=true} - emit start/end/slow logs and run the stall watchdog.</li>
 *   <li>{@code -Ddw.sftp.audit.startInfo=false} - log starts at debug instead of info (default: info).</li>
 *   <li>{@code -Ddw.sftp.threadDumpOnStall=true} - dump all thread stacks when a call first passes the threshold.</li>
 *   <li>{@code -Ddw.sftp.watchdogMs=5000} - warn after this many ms.</li>
 *   <li>{@code -Ddw.sftp.watchdogPollMs=1000} - poll interval.</li>
 * </ul>
 */
public final class SftpInstrumentation {

    private static final Logger LOG = LoggerFactory.getLogger(SftpInstrumentation.class);

    private static final long DEFAULT_WATCHDOG_MS = 5000;
    private static final long DEFAULT_WATCHDOG_POLL_MS = 1000;

    /**
     * Every flag and limit below is fixed at class initialisation, so changing a property later in
     * the JVM's life has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("dw.sftp.audit");
    /**
     * Start logs stay at info unless the property is exactly "false", ignoring case; an absent or
     * misspelled value keeps info.
     */
    private static final boolean START_AT_INFO =
            !"false".equalsIgnoreCase(System.getProperty("dw.sftp.audit.startInfo"));
    private static final boolean THREAD_DUMP_ON_STALL =
            Boolean.getBoolean("dw.sftp.threadDumpOnStall");
    /**
     * A missing or non-numeric value falls back to the default, so "abc" gives 5000.
     */
    private static final long WATCHDOG_THRESHOLD_MS =
            parseLong("dw.sftp.watchdogMs", DEFAULT_WATCHDOG_MS);
    private static final long WATCHDOG_POLL_MS =
            parseLong("dw.sftp.watchdogPollMs", DEFAULT_WATCHDOG_POLL_MS);

    /**
     * Ids come from incrementAndGet, so the first call gets 1 and each later call gets a unique,
     * increasing id.
     */
    private static final AtomicLong SEQ = new AtomicLong();
    /**
     * Shared between calling threads, which add and remove entries, and the watchdog thread, which
     * only reads them; an entry stays here until done or fail is called with its token.
     */
    private static final ConcurrentMap<Long, InFlight> IN_FLIGHT = new ConcurrentHashMap<>();

    /**
     * The watchdog thread is started as a side effect of loading the class, and only when audit is
     * enabled; otherwise it is null and tick never runs.
     */
    private static final ScheduledExecutorService WATCHDOG =
            ENABLED ? createWatchdog() : null;

    private SftpInstrumentation() {}

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static long watchdogThresholdMs() {
        return WATCHDOG_THRESHOLD_MS;
    }

    /**
     * Register a call start. No-op and returns null when audit is disabled.
     * Caller must pass the returned token to {@link #done(Object)} or
     * {@link #fail(Object, Throwable)}; use {@link #mark(String, String)} for
     * phase breadcrumbs.
     */
    public static Object start(String op, String path) {
        if (!ENABLED) {
            return null;
        }
        final long id = SEQ.incrementAndGet();
        final InFlight f = new InFlight(id, op, path,
                Thread.currentThread().getName(),
                System.nanoTime());
        IN_FLIGHT.put(id, f);
        // If starts are meant for info but info is disabled, the message falls through to debug
        // rather than being dropped.
        if (START_AT_INFO && LOG.isInfoEnabled()) {
            LOG.info(String.format("[sftp] %s start id=%d path=%s thread=%s",
                    op, id, pathOrEmpty(path), f.thread));
        } else if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("[sftp] %s start id=%d path=%s thread=%s",
                    op, id, pathOrEmpty(path), f.thread));
        }
        // The InFlight record itself is the token, typed as Object so callers cannot depend on its
        // fields; done and fail cast it back.
        return f;
    }

    public static void done(Object token) {
        if (token == null) {
            return;
        }
        // The token must come from start; any other non-null object fails this cast with
        // ClassCastException.
        final InFlight f = (InFlight) token;
        IN_FLIGHT.remove(f.id);
        // Integer division truncates, so 4,999.9 ms becomes 4999 and, with the default 5000
        // threshold, is logged as done rather than slow.
        final long durationMs = (System.nanoTime() - f.startNanos) / 1_000_000;
        if (durationMs >= WATCHDOG_THRESHOLD_MS) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(String.format("[sftp] %s slow id=%d durationMs=%d path=%s thread=%s",
                        f.op, f.id, durationMs, pathOrEmpty(f.path), f.thread));
            }
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("[sftp] %s done id=%d durationMs=%d path=%s thread=%s",
                    f.op, f.id, durationMs, pathOrEmpty(f.path), f.thread));
        }
    }

    public static void fail(Object token, Throwable t) {
        if (token == null) {
            return;
        }
        final InFlight f = (InFlight) token;
        // Failures are always logged at warn, whatever their duration.
        IN_FLIGHT.remove(f.id);
        final long durationMs = (System.nanoTime() - f.startNanos) / 1_000_000;
        if (LOG.isWarnEnabled()) {
            LOG.warn(String.format("[sftp] %s fail id=%d durationMs=%d path=%s thread=%s err=%s",
                    f.op, f.id, durationMs, pathOrEmpty(f.path), f.thread, classOf(t)));
        }
    }

    /**
     * Body of an SFTP call for {@link #timeIO(String, String, IoSupplier)}, which
     * wraps it in {@link #start(String, String)} and then {@link #done(Object)}
     * on success or {@link #fail(Object, Throwable)} on exception.
     *
     * @see IoRunnable for void bodies run by {@link #runIO(String, String, IoRunnable)}
     */
    @FunctionalInterface
    public interface IoSupplier<T> {
        T run() throws IOException;
    }

    @FunctionalInterface
    public interface IoRunnable {
        void run() throws IOException;
    }

    /**
     * Only IOException and RuntimeException trigger fail; an Error thrown by the body propagates
     * without done or fail, so its entry stays in the in-flight map and is eventually reported
     * once by the watchdog.
     */
    public static <T> T timeIO(String op, String path, IoSupplier<T> body) throws IOException {
        final Object t = start(op, path);
        try {
            T v = body.run();
            done(t);
            return v;
        } catch (IOException e) {
            fail(t, e);
            throw e;
        } catch (RuntimeException e) {
            fail(t, e);
            throw e;
        }
    }

    public static void runIO(String op, String path, IoRunnable body) throws IOException {
        final Object t = start(op, path);
        try {
            body.run();
            done(t);
        } catch (IOException e) {
            fail(t, e);
            throw e;
        } catch (RuntimeException e) {
            fail(t, e);
            throw e;
        }
    }

    /**
     * Phase marks take no token and are not tied to an in-flight entry; they are correlated only
     * through the thread name.
     */
    public static void mark(String phase, String detail) {
        if (!ENABLED) {
            return;
        }
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("[sftp] phase %s %s thread=%s", phase,
                    detail == null ? "" : detail, Thread.currentThread().getName()));
        }
    }

    private static ScheduledExecutorService createWatchdog() {
        final ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread t = new Thread(r, "dw-sftp-watchdog");
            // A daemon thread keeps the watchdog from holding the JVM open at shutdown.
            t.setDaemon(true);
            return t;
        });
        // With fixed delay and defaults of 5000/1000 ms, the first check runs 1 s after class
        // load. A stalled call is reported somewhere between 5000 ms and about one poll interval
        // later, for example around 5,900 ms if it started just after a tick.
        s.scheduleWithFixedDelay(
                SftpInstrumentation::tick,
                WATCHDOG_POLL_MS,
                WATCHDOG_POLL_MS,
                TimeUnit.MILLISECONDS);
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("[sftp] watchdog enabled thresholdMs=%d pollMs=%d threadDumpOnStall=%s",
                    WATCHDOG_THRESHOLD_MS, WATCHDOG_POLL_MS, THREAD_DUMP_ON_STALL));
        }
        return s;
    }

    private static void tick() {
        try {
            final long now = System.nanoTime();
            // The ConcurrentHashMap iterator is weakly consistent, so calls that start or finish
            // during the scan cause no ConcurrentModificationException; they may or may not be
            // seen this round.
            final Iterator<Map.Entry<Long, InFlight>> it = IN_FLIGHT.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<Long, InFlight> e = it.next();
                final InFlight f = e.getValue();
                final long elapsedMs = (now - f.startNanos) / 1_000_000;
                if (elapsedMs < WATCHDOG_THRESHOLD_MS) {
                    continue;
                }
                // Fire only once per in-flight call so we do not spam the log.
                if (f.warned.getAndSet(true)) {
                    continue;
                }
                if (LOG.isWarnEnabled()) {
                    LOG.warn(String.format(
                            "[sftp][warn] still running after %dms op=%s path=%s thread=%s id=%d",
                            elapsedMs, f.op, pathOrEmpty(f.path), f.thread, f.id));
                }
                // A dump is taken at most once per stalled call, but several calls stalling
                // together each trigger their own dump.
                if (THREAD_DUMP_ON_STALL) {
                    dumpThreads(f);
                }
            }
        } catch (Throwable ignored) {
            // Never let the watchdog die.
        }
    }

    private static void dumpThreads(InFlight f) {
        try {
            final ThreadMXBean mx = ManagementFactory.getThreadMXBean();
            // Asking for locked monitors and synchronizers can throw UnsupportedOperationException
            // on JVMs that lack support; the catch below absorbs it.
            final ThreadInfo[] infos = mx.dumpAllThreads(true, true);
            final StringBuilder sb = new StringBuilder(2048);
            sb.append(String.format(
                    "[sftp][dump] op=%s path=%s thread=%s id=%d threadCount=%d\n",
                    f.op, pathOrEmpty(f.path), f.thread, f.id, infos.length));
            for (ThreadInfo ti : infos) {
                sb.append(ti.toString());
            }
            if (LOG.isWarnEnabled()) {
                LOG.warn(sb.toString());
            }
        } catch (Throwable ignored) {
            // best-effort diagnostic
        }
    }

    private static long parseLong(String prop, long defaultValue) {
        try {
            final String v = System.getProperty(prop);
            // The value is trimmed, so " 3000 " parses; negative numbers are accepted as given.
            return v == null ? defaultValue : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String pathOrEmpty(String path) {
        return path == null ? "<none>" : path;
    }

    private static String classOf(Throwable t) {
        return t == null ? "<null>" : t.getClass().getName();
    }

    /**
     * Holds everything the logs and the watchdog need about one call; all fields are final and
     * only the warned flag changes after construction.
     */
    private static final class InFlight {
        final long id;
        final String op;
        final String path;
        final String thread;
        /**
         * A System.nanoTime value, meaningful only when subtracted from another nanoTime reading
         * in the same JVM.
         */
        final long startNanos;
        /** Flag so we only warn once per in-flight call. */
        final AtomicBoolean warned = new AtomicBoolean(false);

        InFlight(long id, String op, String path, String thread, long startNanos) {
            this.id = id;
            this.op = op;
            this.path = path;
            this.thread = thread;
            this.startNanos = startNanos;
        }
    }
}
