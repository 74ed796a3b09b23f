package com.garmedor.vfs.provider.sftp.sshj;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Cheap, opt-in call-rate counters for SFTP stat/lstat RPCs.
 *
 * <p><b>Gated behind the system property {@code garmedor.sftp.debugStatCalls}</b>: when the
 * property is not {@code true} every {@code record*} method is a no-op branch on a static final.
 *
 * <p>Counter taxonomy:
 *
 * <ul>
 *   <li>{@code statExistenceCalls} — {@code stat} RPCs dispatched by existence checks.</li>
 *   <li>{@code statCalls} — {@code stat} RPCs that fetch type/metadata for target resolution.</li>
 *   <li>{@code lstatCalls} — {@code lstat} RPCs for link type resolution.</li>
 * </ul>
 */
final class SftpDebugCounters {

  /** {@code garmedor.sftp.debugStatCalls} true ⇒ counters armed; otherwise no-ops. */
  private static final boolean ON = Boolean.getBoolean("garmedor.sftp.debugStatCalls");

  /** Cumulative count of existence-check {@code stat} RPCs dispatched. */
  private static final AtomicLong statExistenceCalls = new AtomicLong();

  /** Cumulative count of type/metadata {@code stat} RPCs dispatched. */
  private static final AtomicLong statCalls = new AtomicLong();

  /** Cumulative count of {@code lstat} RPCs dispatched. */
  private static final AtomicLong lstatCalls = new AtomicLong();

  /**
   * This class holds only static counters and cannot be instantiated.
   */
  private SftpDebugCounters() {}

  /** Count one {@code stat} RPC dispatched by an existence check. */
  static void recordStatExistence() {
    // ON is fixed when the class loads, so setting the property afterwards does not arm the
    // counters.
    if (ON) {
      // AtomicLong keeps counts from being lost when several threads record at once.
      statExistenceCalls.incrementAndGet();
    }
  }

  /** Count one {@code stat} RPC dispatched for target resolution. */
  static void recordStat() {
    if (ON) {
      statCalls.incrementAndGet();
    }
  }

  /** Count one {@code lstat} RPC dispatched. */
  static void recordLstat() {
    if (ON) {
      lstatCalls.incrementAndGet();
    }
  }
}
