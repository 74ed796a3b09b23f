package com.garmedor.vfs.provider.sftp.sshj;

import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

/**
 * Byte-counting / timing facility for one logical read <b>or</b> write stream.
 *
 * <ul>
 *   <li>On every byte transfer ({@link #recordBytes}), when the system property {@code dw.sftp.copyAudit}
 *       is set: if the period since the previous report reaches {@link #REPORT_PERIOD_MS} OR the byte delta
 *       since the previous report reaches {@link #REPORT_BYTES_THRESHOLD}, emit
 *       {@code [sftp-copy] op=<read|write> path=<path> chunk=<N> total=<M> intervalMs=<dt>
 *       throughputKBps=<kb>}.</li>
 *   <li>If at least {@link #DEGRADED_MIN_BYTES} have flowed over at least {@link #DEGRADED_MIN_ELAPSED_MS}
 *       AND the average throughput falls below {@link #DEGRADED_THRESHOLD_BPS}, emit a single
 *       {@code [sftp-copy] WARN throughput degraded ...} line per meter.</li>
 *   <li>On {@link #close()}: emit a single
 *       {@code [sftp-copy] done op=<read|write> path=<path> bytes=<M> elapsedMs=<dt>
 *       throughputKBps=<kb>} line and re-evaluate the degraded check.</li>
 * </ul>
 */
final class SftpCopyMeter {

    private static final Logger LOG = LoggerFactory.getLogger(SftpCopyMeter.class);

    /** Per-stream reporting period in ms. */
    static final long REPORT_PERIOD_MS = 500L;

    /** Per-stream reporting byte threshold: 1 MiB. */
    static final long REPORT_BYTES_THRESHOLD = 1024L * 1024L;

    /** Throughput bytes/sec below which a stream is "degraded". 10 KiB/s = 10240. */
    static final long DEGRADED_THRESHOLD_BPS = 10L * 1024L;

    /** Minimum bytes before the degraded-throughput warn can fire. 100 KiB. */
    static final long DEGRADED_MIN_BYTES = 100L * 1024L;

    /**
     * Minimum elapsed ms before the degraded-throughput warn can fire. Both byte volume and elapsed time are
     * required so a single slow chunk can't trip the warn.
     */
    static final long DEGRADED_MIN_ELAPSED_MS = 2000L;

    /** System-property gate for the periodic progress lines, read once at class-load. */
    static final boolean COPY_AUDIT_ENABLED = Boolean.getBoolean("dw.sftp.copyAudit");

    private final String op;
    private final String path;
    private final long startNanos;
    private long lastReportNanos;
    private long lastReportBytes;
    private long bytes;
    private boolean degradedWarned;
    private boolean closed;

    SftpCopyMeter(String op, String path) {
        this.op = op;
        this.path = path;
        this.startNanos = System.nanoTime();
        // The first report interval is measured from when the stream was opened.
        this.lastReportNanos = startNanos;
    }

    /** Total bytes recorded so far. Never {@code -1}; monotonic non-decreasing. */
    long bytes() {
        return bytes;
    }

    /** Elapsed ms since construction. */
    long elapsedMs() {
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }

    /**
     * Record a transfer of {@code n} bytes (n>0). No-op for n ≤ 0 (sshj read returns -1 at EOF).
     */
    void recordBytes(int n) {
        // Non-positive values are skipped before the degraded check, so the EOF value of -1 never
        // lowers the total.
        if (n <= 0) {
            return;
        }
        bytes += n;
        if (COPY_AUDIT_ENABLED) {
            long now = System.nanoTime();
            long deltaMs = (now - lastReportNanos) / 1_000_000L;
            long deltaBytes = bytes - lastReportBytes;
            // A line is logged after 500 ms or 1 MiB since the last one, whichever comes first.
            // For example, 300 KiB after 600 ms triggers on time alone.
            if (deltaMs >= REPORT_PERIOD_MS || deltaBytes >= REPORT_BYTES_THRESHOLD) {
                // Example: 2 MiB in 500 ms gives 4194304 B/s, logged as 4096 KBps. The guard gives
                // 0 when the byte threshold is reached within the same millisecond.
                long instBps = deltaMs > 0 ? (deltaBytes * 1000L) / deltaMs : 0;
                if (LOG.isInfoEnabled()) {
                    LOG.info(String.format(
                            "[sftp-copy] op=%s path=%s chunk=%d total=%d intervalMs=%d throughputKBps=%d",
                            // op
                            op,
                            // path
                            path,
                            // chunk
                            n,
                            // total
                            bytes,
                            // intervalMs
                            deltaMs,
                            // throughputKBps (inst)
                            instBps / 1024L));
                }
                lastReportNanos = now;
                lastReportBytes = bytes;
            }
        }
        // The degraded check runs even when audit logging is off.
        checkDegraded();
    }

    private void checkDegraded() {
        // The warning fires at most once per meter.
        if (degradedWarned) {
            return;
        }
        if (bytes < DEGRADED_MIN_BYTES) {
            return;
        }
        long elapsed = elapsedMs();
        if (elapsed < DEGRADED_MIN_ELAPSED_MS) {
            return;
        }
        // Example: 102400 bytes over 12000 ms gives 8533 B/s, which is below 10240, so the warning
        // fires.
        long avgBps = (bytes * 1000L) / Math.max(elapsed, 1L);
        if (avgBps >= DEGRADED_THRESHOLD_BPS) {
            return;
        }
        degradedWarned = true;
        if (LOG.isWarnEnabled()) {
            LOG.warn(String.format(
                    "[sftp-copy] WARN throughput degraded op=%s path=%s bytes=%d elapsedMs=%d throughputBps=%d" + " (< %d bps threshold)",
                    // op
                    op,
                    // path
                    path,
                    // bytes
                    bytes,
                    // elapsedMs
                    elapsed,
                    // throughputBps (avg)
                    avgBps,
                    // threshold bps
                    DEGRADED_THRESHOLD_BPS));
        }
    }

    /** Idempotent: close emits a summary + final degraded re-eval. */
    void close() {
        // The summary line is logged only once however many times close() is called.
        if (closed) {
            return;
        }
        closed = true;
        long elapsed = elapsedMs();
        // An elapsed time of 0 ms reports 0 throughput instead of dividing by zero.
        long avgBps = elapsed > 0 ? (bytes * 1000L) / elapsed : 0;
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("[sftp-copy] done op=%s path=%s bytes=%d elapsedMs=%d throughputKBps=%d",
                    // op
                    op,
                    // path
                    path,
                    // bytes
                    bytes,
                    // elapsedMs
                    elapsed,
                    // throughputKBps (final)
                    avgBps / 1024L));
        }
        // Re-checking at close catches streams whose last recordBytes came before 2000 ms, such as
        // a fast start followed by a long idle period.
        checkDegraded();
    }

    /**
     * True once the degraded-throughput warning has fired for this meter.
     */
    boolean wasDegradedWarned() {
        return degradedWarned;
    }
}
