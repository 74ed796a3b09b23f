/*
 * Keeps pooled SSHJ connections in two static maps, one for short callbacks and one for streams,
 * keyed by host, port, user and an auth tag. Each public entry point builds the key and gets or
 * creates the session through computeIfAbsent, which connects, checks the host key and
 * authenticates. It then locks that session, retries if the session is disposed or replaced, and
 * disposes and evicts it after an I/O failure. withPooledSftp releases the lock when the callback
 * returns, while the stream openers hand the lock to the returned wrapper, which releases it on
 * close. Acquire and connect counters feed the metrics snapshot and the pool log lines.
 */
package com.garmedor.vfs.provider.sftp.sshj;

import com.garmedor.UriInfo;
import com.garmedor.vfs.internal.SecurePrefsUtil;
import com.garmedor.vfs.provider.sftp.hostkey.HostKeys;
import com.garmedor.vfs.provider.sftp.hostkey.KnownHostsStore;
import com.garmedor.vfs.provider.sftp.hostkey.PresentedHostKey;
import com.garmedor.vfs.provider.sftp.hostkey.RecordingHostKeyVerifier;
import com.garmedor.vfs.provider.sftp.hostkey.SftpHostKeyException;
import com.deltopia.StringUtil;
import com.deltopia.io.VfsUtil;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.deltopia.vfs.util.UriUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.OpenMode;
import net.schmizz.sshj.sftp.RemoteFile;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * Simple connection pool for SSHJ-based SFTP.
 *
 * - One SSHClient + SFTPClient per (user@host:port + auth-identity).
 * - Connection established lazily inside withPooledSftp.
 * - Per-session locking to serialize callbacks (open, stat, list).
 * - Minimal disposal: if callback throws IOException we evict & recreate.
 */
public final class SshjConnectionManager {

  private static final Logger LOG = LoggerFactory
      .getLogger(SshjConnectionManager.class);

  /** Callback executed while holding the per-session lock. */
  @FunctionalInterface
  public interface SftpCallback<T> {
    /**
     * The SFTPClient passed in is shared by every caller of the same key; an IOException thrown
     * here disposes and evicts the session, except for an InterruptedIOException.
     */
    T run(SFTPClient sftp) throws IOException;
  }

  /** Cached session entry. */
  /* package */ static final class PooledSession {
    final SSHClient ssh;
    final SFTPClient sftp;
    final String sessionKey;
    /**
     * Held for the whole callback, or for the whole life of a stream wrapper, so only one user
     * works on this session at a time.
     */
    final ReentrantLock lock = new ReentrantLock();
    /**
     * Set first in dispose and volatile, so a thread that got this entry before it was evicted
     * sees the flag after locking and retries instead of using closed clients.
     */
    volatile boolean disposed;

    PooledSession(final SSHClient ssh, final SFTPClient sftp,
        final String sessionKey) {
      this.ssh = ssh;
      this.sftp = sftp;
      this.sessionKey = sessionKey;
    }

    /**
     * Marks the session dead before closing, and closes the SFTP channel before the SSH transport.
     * Close errors are swallowed so both steps run, and only a RuntimeException is recorded as a
     * failed trace and rethrown. Callers also remove the entry from its map themselves.
     */
    void dispose() {
      disposed = true;
      final Object trace = SftpInstrumentation.start("session.dispose", sessionKey);
      try {
        try { sftp.close(); } catch (final IOException ignore) {}
        try { ssh.disconnect(); } catch (final IOException ignore) {}
        SftpInstrumentation.done(trace);
      } catch (final RuntimeException re) {
        SftpInstrumentation.fail(trace, re);
        throw re;
      }
    }
  }

  /**
   * Sessions for withPooledSftp: at most one per session key at a time, created atomically by
   * computeIfAbsent.
   */
  private static final ConcurrentMap<String, PooledSession> POOL =
      new ConcurrentHashMap<>();

  /**
   * Separate pool for streaming operations (getInputStream/getOutputStream).
   */
  private static final ConcurrentMap<String, PooledSession> STREAM_POOL =
      new ConcurrentHashMap<>();

  // Simple metrics for evaluating pooling effectiveness.
  private static final AtomicLong POOL_ACQUIRES = new AtomicLong();
  /**
   * Connect counters grow only when connectPooled succeeds, while acquire counters grow on every
   * loop pass, retries included, so acquires minus connects counts reused sessions.
   */
  private static final AtomicLong POOL_CONNECTS = new AtomicLong();
  private static final AtomicLong STREAM_ACQUIRES = new AtomicLong();
  private static final AtomicLong STREAM_CONNECTS = new AtomicLong();

  /** Snapshot of pooling metrics. */
  public static final class PoolMetrics {
    public final long poolAcquires;
    public final long poolConnects;
    public final long streamAcquires;
    public final long streamConnects;

    PoolMetrics(final long pa, final long pc, final long sa, final long sc) {
      this.poolAcquires = pa;
      this.poolConnects = pc;
      this.streamAcquires = sa;
      this.streamConnects = sc;
    }

    /**
     * Clamped at zero because a connect is counted inside computeIfAbsent before its matching
     * acquire, so a snapshot taken between the two can show connects above acquires.
     */
    public long poolHits() {
      return Math.max(0, poolAcquires - poolConnects);
    }
    public long streamHits() {
      return Math.max(0, streamAcquires - streamConnects);
    }
    /**
     * Example: 10 acquires with 2 connects gives 8 hits and a rate of 0.800; with no acquires the
     * rate is 0.0 instead of a division by zero.
     */
    public double poolHitRate() {
      return poolAcquires > 0 ? (poolHits() / (double) poolAcquires) : 0.0;
    }
    public double streamHitRate() {
      return streamAcquires > 0 ? (streamHits() / (double) streamAcquires) : 0.0;
    }

    @Override
    public String toString() {
      return String.format(
          "PoolMetrics{pool acquires=%d connects=%d hits=%d hitRate=%.3f, stream acquires=%d connects=%d hits=%d hitRate=%.3f}",
          poolAcquires, poolConnects, poolHits(), poolHitRate(),
          streamAcquires, streamConnects, streamHits(), streamHitRate());
    }
  }

  /**
   * Reads the four counters one after another, so the snapshot is not atomic across them.
   */
  public static PoolMetrics metricsSnapshot() {
    return new PoolMetrics(
        POOL_ACQUIRES.get(), POOL_CONNECTS.get(),
        STREAM_ACQUIRES.get(), STREAM_CONNECTS.get());
  }

  // Package-private reset for tests
  /* package */ static void resetMetricsForTesting() {
    POOL_ACQUIRES.set(0);
    POOL_CONNECTS.set(0);
    STREAM_ACQUIRES.set(0);
    STREAM_CONNECTS.set(0);
  }

  private SshjConnectionManager() { }

  /** Extract root URI from deep URI. */
  private static String extractRootUri(final String strUri) throws URIException {
    // Peels one scheme per pass: extractScheme returns the scheme and leaves the rest in name. For
    // a URI nested inside another, the root name computed after the last scheme is stripped wins,
    // and a string with no scheme yields null.
    final StringBuilder name = new StringBuilder(strUri);
    String rootUri = null;
    while (UriParser.extractScheme(name.toString(), name) != null) {
      rootUri = VfsUtil.getRootName(name);
    }
    return rootUri;
  }

  /** Build canonical session key. */
  private static String sessionKey(final UriInfo uriInfo) throws URIException {
    final URI uri = new URI(uriInfo.uri(), UriUtil.isEscaped(uriInfo.uri()));
    String host = uri.getHost();
    if (host == null) host = "";
    // A missing host becomes an empty string and a missing port becomes 22, so URIs with and
    // without an explicit :22 share one key.
    int port = uri.getPort();
    if (port < 0) port = SSHClient.DEFAULT_PORT;

    final String user = uriInfo.username();
    final String key = uriInfo.sshKey();
    String pwd = uriInfo.password();

    // Same lookup as resolvePassword, so a password kept in secure prefs shapes the key just as
    // one in the URI does.
    if (StringUtil.isEmpty(pwd) && !user.isEmpty()) {
      final String rootUri = extractRootUri(uriInfo.uri());
      final String pwdKey = UriUtil.constructUriPasswordPrefKey(rootUri, user);
      pwd = SecurePrefsUtil.get(pwdKey, "");
    }

    // Key auth is tagged by the key path, and password auth by the password's hash, so a changed
    // password normally maps to a new session. Example: user u on host h, no port, password auth
    // gives h:22:u:p: followed by the hash.
    final String authTag = key.isEmpty()
        ? ("p:" + StringUtil.makeSafe(pwd).hashCode())
        : ("k:" + key);

    return host + ":" + port + ":" + user + ":" + authTag;
  }

  /** Authenticate using the password or the explicit key, depending on the auth mode. */
  private static void authenticate(final SSHClient ssh, final UriInfo uriInfo,
      final String host) throws IOException {
    final String user = uriInfo.username();
    final String rootUri;
    try {
      rootUri = extractRootUri(uriInfo.uri());
    } catch (final URIException uex) {
      throw new IOException(uex);
    }

    // Failures are classified (SftpAuthException); each auth phase is logged.
    final SshjAuthMode mode = SshjAuthMode.forUriInfo(uriInfo);
    // t0 is shared by the success log and by classifyAndWrap, so both report time since
    // authentication began, not just the handshake.
    final long t0 = System.nanoTime();

    if (LOG.isInfoEnabled()) {
      LOG.info(String.format(
          "[sftp-auth] mode=%s host=%s user=%s",
          mode.name().toLowerCase(), host, user));
    }

    // Password phase: only for password mode
    if (mode == SshjAuthMode.PASSWORD) {
      final String pwd = resolvePassword(uriInfo, rootUri, user);
      final boolean present = !StringUtil.isEmpty(pwd);
      if (LOG.isInfoEnabled()) {
        LOG.info("[sftp-auth] password_present=" + present + " host=" + host);
      }
      // An empty password fails here with MISSING_PASSWORD before any handshake, so it never goes
      // through classifyAndWrap.
      if (!present) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("[sftp-auth] classification=missing_password host=" + host);
        }
        throw new SftpAuthException(SftpAuthFailureKind.MISSING_PASSWORD, mode, host, null);
      }
      try {
        final String safePwd = StringUtil.makeSafe(pwd);
        // Time password handshake
        SftpInstrumentation.runIO("authPassword", "user=" + user,
            () -> ssh.authPassword(user, safePwd));
      } catch (final IOException ioe) {
        throw classifyAndWrap(mode, host, ioe, t0);
      }
    } else {
      // Key phase: only for key mode (explicit key)
      try {
        // Any mode other than PASSWORD takes this key path.
        authenticateExplicitKey(ssh, user, uriInfo, rootUri);
      } catch (final IOException ioe) {
        throw classifyAndWrap(mode, host, ioe, t0);
      }
    }

    if (LOG.isInfoEnabled()) {
      final long ms = (System.nanoTime() - t0) / 1_000_000L;
      LOG.info(String.format(
          "[sftp-auth] ok mode=%s host=%s durationMs=%d",
          mode.name().toLowerCase(), host, ms));
    }
  }

  /** Resolve password from URI (userinfo) or secure prefs, returns '' if none. */
  private static String resolvePassword(final UriInfo uriInfo, final String rootUri,
      final String user) {
    // The URI password wins. Secure prefs are tried only when it is empty and a user name is
    // present, and their empty-string default means no password.
    String pwd = uriInfo.password();
    if (StringUtil.isEmpty(pwd) && !user.isEmpty()) {
      pwd = SecurePrefsUtil.get(UriUtil.constructUriPasswordPrefKey(rootUri, user), "");
    }
    return pwd;
  }

  /** Classify exception into SftpAuthFailureKind and wrap. */
  private static SftpAuthException classifyAndWrap(final SshjAuthMode mode, final String host,
      final IOException ioe, final long t0) {
    // If we reached here, handshake attempted; treat as credentialPresent=true.
    final SftpAuthFailureKind kind = SftpAuthException.classify(mode, true, ioe);
    if (LOG.isWarnEnabled()) {
      final long ms = (System.nanoTime() - t0) / 1_000_000L;
      LOG.warn(String.format(
          "[sftp-auth] classification=%s mode=%s host=%s durationMs=%d err=%s",
          kind.name().toLowerCase(), mode.name().toLowerCase(), host, ms, ioe.getMessage()), ioe);
    }
    return new SftpAuthException(kind, mode, host, ioe);
  }

  private static void authenticateExplicitKey(final SSHClient ssh, final String user,
      final UriInfo uriInfo, final String rootUri) throws IOException {
    // Resolve key + pass phrase (supports secure-pref fallback)
    final String keyPath = uriInfo.sshKey();
    String passphrase = uriInfo.sshPassphrase();
    if (StringUtil.isEmpty(passphrase) && !user.isEmpty()) {
      passphrase = SecurePrefsUtil.get(
          UriUtil.constructSshPassphrasePrefKey(rootUri, user), "");
    }
    // An empty passphrase becomes null, so loadKeys gets no passphrase rather than an empty one.
    final char[] pp = StringUtil.isEmpty(passphrase) ? null : passphrase.toCharArray();

  // Load keys (file system blocking) and authenticate (network blocking)
  final String sanitizedPath = sanitizeKeyPath(keyPath);
  // Only the file name is logged; the full keyPath still goes to loadKeys.
  if (LOG.isInfoEnabled()) {
    LOG.info("[sftp-auth] key=" + sanitizedPath);
  }
  final KeyProvider kp = SftpInstrumentation.timeIO("loadKeys", sanitizedPath,
    () -> ssh.loadKeys(keyPath, pp));
  SftpInstrumentation.runIO("authPublickey", "user=" + user + " key=" + sanitizedPath,
    () -> ssh.authPublickey(user, kp));
  }

  /** Sanitize key path (file name only) for logging security. */
  /* package */ static String sanitizeKeyPath(final String keyPath) {
    // Keeps the text after whichever comes last, a slash or a backslash. Example:
    // keys/dir/id_ed25519 gives id_ed25519, C:\keys\a.pem gives a.pem, and a name without
    // separators is returned unchanged.
    if (keyPath == null) return "<null>";
    final int last = Math.max(keyPath.lastIndexOf('/'), keyPath.lastIndexOf('\\'));
    return last >= 0 ? keyPath.substring(last + 1) : keyPath;
  }

  // -----------------------------------------------------------------
  // Pool hit logging
  // -----------------------------------------------------------------
  private static void logCacheHitOrMiss(final String poolLabel, final String key) {
    // Skips the snapshot and formatting unless both instrumentation and info logging are on.
    if (!SftpInstrumentation.isEnabled() || !LOG.isInfoEnabled()) return; // cheap guard
    final PoolMetrics m = metricsSnapshot();
    final long acquires;
    final long connects;
    // Only the exact label pool selects the main counters; both stream labels share the stream
    // counters, which are global totals, not per key.
    if ("pool".equals(poolLabel)) {
      acquires = m.poolAcquires;
      connects = m.poolConnects;
    } else {
      acquires = m.streamAcquires;
      connects = m.streamConnects;
    }
    final long hits = Math.max(0, acquires - connects);
    final double hitRate = acquires > 0 ? (hits / (double) acquires) : 0.0d;
    LOG.info(String.format(
        "[sftp-pool] %s acquire key=%s acquires=%d connects=%d hits=%d hitRate=%.3f",
        poolLabel, key, acquires, connects, hits, hitRate));
  }

  /** Create new pooled session. */
  private static PooledSession connectPooled(final UriInfo uriInfo, final String key)
      throws IOException {
    // Unlike sessionKey, which tolerates a missing host, a missing or empty host is an error here.
    final URI uri = new URI(uriInfo.uri(), UriUtil.isEscaped(uriInfo.uri()));
    final String host = uri.getHost();
    if (host == null || host.isEmpty()) {
      throw new IOException("Missing host in SFTP URI");
    }
    int port = uri.getPort();
    if (port < 0) port = SSHClient.DEFAULT_PORT;
    final String hostPort = host + ":" + port;
    // Private final copy so lambdas can capture safely
    final int finalPort = port;

    // ---------- host-key flow ----------
    // Load the persisted store, then let SSHJ verify the key during the
    // handshake via a RecordingHostKeyVerifier. If the verifier refused the
    // key, ask the store (with the host-key prompter) for a decision and
    // retry while the key is trusted, up to HOST_KEY_ATTEMPTS attempts.
    final KnownHostsStore hostKeys = HostKeys.store();
    // Each attempt builds a fresh SSHClient and verifier, so the refusal read in the catch belongs
    // to that attempt alone; the failed client is disconnected before deciding.
    for (int attempt = 1; ; attempt++) {
      final SSHClient ssh = new SSHClient();
      final RecordingHostKeyVerifier verifier = new RecordingHostKeyVerifier(hostKeys);
      ssh.addHostKeyVerifier(verifier);
      try {
        // Order matters: transport and host-key check, then authentication, then the SFTP
        // subsystem on the authenticated connection.
        SftpInstrumentation.runIO("ssh.connect", hostPort, () -> ssh.connect(host, finalPort));
        authenticate(ssh, uriInfo, hostPort);
        final SFTPClient sftp = SftpInstrumentation.timeIO(
            "ssh.newSFTPClient", hostPort, () -> ssh.newSFTPClient());
        if (LOG.isInfoEnabled()) {
          LOG.info("[sftp] connectPooled ok key=" + key);
        }
        return new PooledSession(ssh, sftp, key);
      } catch (final IOException | RuntimeException io) {
        try { ssh.disconnect(); } catch (final IOException ignore) {}
        final PresentedHostKey unknown = verifier.refused();
        // No refused host key means the failure was not about host keys (network, auth, SFTP), so
        // the original exception propagates unchanged.
        if (unknown == null) {
          if (LOG.isWarnEnabled()) {
            LOG.warn("[sftp] connectPooled failed key=" + key + " err=" + io.getClass().getName(), io);
          }
          throw io;
        }
        if (LOG.isInfoEnabled()) {
          LOG.info("[sftp] connectPooled host key not known key=" + key + " hostKey=" + unknown);
        }
        final KnownHostsStore.Trust trust = hostKeys.decide(unknown, HostKeys.prompter());
        // Example with three attempts: refused on attempt 1 and trusted, so retry; refused on 2
        // and trusted, so retry; refused again on 3 gives SftpHostKeyException with REFUSED even
        // though the store said TRUSTED. Any other decision is passed through as is.
        if (trust == KnownHostsStore.Trust.TRUSTED && attempt < HOST_KEY_ATTEMPTS) {
          // Retry with the key now trusted; once the attempts are used up a
          // still-refused key is reported as refused.
          continue;
        }
        throw new SftpHostKeyException(unknown,
            trust == KnownHostsStore.Trust.TRUSTED ? KnownHostsStore.Trust.REFUSED : trust, io);
      }
    }
  }

  /**
   * Total handshakes allowed per connectPooled call, the first one included.
   */
  private static final int HOST_KEY_ATTEMPTS = 3;

  /**
   * Execute a callback with a pooled SFTPClient. The callback runs while holding the
   * session-specific lock. If an unexpected IOException occurs, the session is disposed
   * and re-created. 
   */
  public static <T> T withPooledSftp(final UriInfo uriInfo,
      final SftpCallback<T> callback) throws IOException {

    String key;
    try {
      key = sessionKey(uriInfo);
    } catch (final URIException urx) {
      throw new IOException(urx);
    }

    while (true) {
      final PooledSession ps = SftpInstrumentation.timeIO("pool.acquire", key, () -> {
        try {
          // Connecting inside the mapping function makes concurrent callers for the same key wait
          // and then share one new session, and a failed connect stores nothing. The function
          // cannot throw a checked exception, so the IOException travels inside a RuntimeException
          // and is unwrapped just below.
          return POOL.computeIfAbsent(key, k -> {
            try {
              final PooledSession s = connectPooled(uriInfo, k);
              POOL_CONNECTS.incrementAndGet();
              return s;
            } catch (final IOException e) {
              throw new RuntimeException(e);
            }
          });
        } catch (final RuntimeException rex) {
          final Throwable c = rex.getCause();
            if (c instanceof IOException) throw (IOException) c;
            throw rex;
        }
      });
      // Counted after the lookup on every pass, so retries count as extra acquires.
      POOL_ACQUIRES.incrementAndGet();
      logCacheHitOrMiss("pool", key);
      final Object lockTrace = SftpInstrumentation.start("pool.lock.wait", key);
      // The lock is taken only after the lookup, so by then the entry may have been disposed or
      // replaced by another thread; the two checks below catch both cases.
      ps.lock.lock();
      SftpInstrumentation.done(lockTrace);
      try {
        // A session whose transport was dropped is disposed and removed here; the next check then
        // loops to connect a new one.
        if (!ps.disposed && !ps.ssh.isConnected()) { ps.dispose(); POOL.remove(key, ps); } // dropped by the server
        if (ps.disposed || POOL.get(key) != ps) {
          // Disposed or replaced; retry
          if (LOG.isInfoEnabled()) {
            LOG.info(String.format("[sftp] pool.retry key=%s disposed=%s remapped=%s",
                key, ps.disposed, (POOL.get(key) != ps)));
          }
          // The finally block still unlocks this session before the next pass.
          continue;
        }
        return callback.run(ps.sftp);
      } catch (final java.io.InterruptedIOException cancelled) {
        throw cancelled; // cancelled between requests: the session is fine
      } catch (final IOException ioe) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("[sftp] pool.callback failed key=" + key + " err=" + ioe.getClass().getName(), ioe);
        }
        // Dispose and remove this entry; next call recreates.
        ps.dispose();
        // remove(key, ps) only removes this exact entry, so a session another thread already put
        // in its place stays.
        POOL.remove(key, ps);
        throw ioe;
      } finally {
        ps.lock.unlock();
      }
    } // end while
  }

  // ---------------------------------------------------------------------
  // Dedicated streaming handles (separate pooled connections)
  // ---------------------------------------------------------------------

  /** Open a dedicated remote input stream on a separate pooled connection. */
  public static InputStream openDedicatedInputStream(final UriInfo uriInfo,
      final String remotePath, final boolean buffered) throws IOException {

    String key;
    try {
      key = sessionKey(uriInfo);
    } catch (final URIException urx) {
      throw new IOException(urx);
    }

    while (true) {
      final PooledSession ps = SftpInstrumentation.timeIO("stream.acquire(in)", key, () -> {
        try {
          // Uses the same key as POOL but a separate map, so streams run on their own connections.
          // Because a stream keeps its session lock until closed, an open stream does not block
          // withPooledSftp, but a second stream for the same key waits until the first is closed.
          return STREAM_POOL.computeIfAbsent(key, k -> {
            try {
              final PooledSession s = connectPooled(uriInfo, k);
              STREAM_CONNECTS.incrementAndGet();
              return s;
            } catch (final IOException e) {
              throw new RuntimeException(e);
            }
          });
        } catch (final RuntimeException rex) {
          final Throwable c = rex.getCause();
            if (c instanceof IOException) throw (IOException) c;
            throw rex;
        }
      });
      STREAM_ACQUIRES.incrementAndGet();
      logCacheHitOrMiss("stream(in)", key);
      final Object lockTrace = SftpInstrumentation.start("stream.lock.wait(in)", key);
      ps.lock.lock();
      SftpInstrumentation.done(lockTrace);
      // There is no finally here. On success the lock stays held and passes to the returned
      // wrapper, so every exit that returns no stream must unlock explicitly.
      try {
        if (!ps.disposed && !ps.ssh.isConnected()) { ps.dispose(); STREAM_POOL.remove(key, ps); } // dropped by the server
        if (ps.disposed || STREAM_POOL.get(key) != ps) {
          if (LOG.isInfoEnabled()) {
            LOG.info(String.format("[sftp] stream.retry(in) key=%s disposed=%s remapped=%s",
                key, ps.disposed, (STREAM_POOL.get(key) != ps)));
          }
          // Explicit unlock, since no finally releases it on this retry path.
          ps.lock.unlock();
          continue;
        }
        // Open the stream and hold the lock until the wrapper closes.
        final RemoteFile rf =
            SftpInstrumentation.timeIO("open(read)", remotePath,
                () -> ps.sftp.open(remotePath, EnumSet.of(OpenMode.READ)));
        final InputStream core = rf.new ReadAheadRemoteFileInputStream(
            16); // read requests in flight (as sshj's own download), not bytes
        // Optional 64 KiB buffer on top of the read-ahead stream.
        final InputStream base = buffered
            ? new BufferedInputStream(core, 65536)
            : core;
  // Started here and handed to the wrapper, so the trace spans the stream's whole use.
  final Object readTrace = SftpInstrumentation.start("stream.read", remotePath);
        // The close hook closes the remote file and releases the session lock. Until the caller
        // closes the stream, every other user of this STREAM_POOL key blocks.
        return new PooledRemoteInputStream(base, remotePath, readTrace, new PooledRemoteInputStream.CloseHook() {
          @Override public void closeRemoteFile() throws IOException { rf.close(); }
          @Override public void unlockSession() { ps.lock.unlock(); }
        });
      } catch (final IOException ioe) {
        if (LOG.isWarnEnabled()) {
          LOG.warn(String.format("[sftp] stream open(in) failed key=%s path=%s err=%s",
              key, remotePath, ioe.getClass().getName()), ioe);
        }
        // An open failure, such as a missing remote file, disposes and evicts the whole session,
        // so the next stream call reconnects.
        ps.dispose();
        STREAM_POOL.remove(key, ps);
        ps.lock.unlock();
        throw ioe;
      }
    }
  }

  /** Open a dedicated remote output stream on a separate pooled connection. */
  public static OutputStream openDedicatedOutputStream(final UriInfo uriInfo,
      final String remotePath, final boolean buffered) throws IOException {

    String key;
    try {
      key = sessionKey(uriInfo);
    } catch (final URIException urx) {
      throw new IOException(urx);
    }

    while (true) {
      final PooledSession ps = SftpInstrumentation.timeIO("stream.acquire(out)", key, () -> {
        try {
          return STREAM_POOL.computeIfAbsent(key, k -> {
            try {
              final PooledSession s = connectPooled(uriInfo, k);
              STREAM_CONNECTS.incrementAndGet();
              return s;
            } catch (final IOException e) {
              throw new RuntimeException(e);
            }
          });
        } catch (final RuntimeException rex) {
          final Throwable c = rex.getCause();
            if (c instanceof IOException) throw (IOException) c;
            throw rex;
        }
      });
      STREAM_ACQUIRES.incrementAndGet();
      logCacheHitOrMiss("stream(out)", key);
      final Object lockTrace = SftpInstrumentation.start("stream.lock.wait(out)", key);
      ps.lock.lock();
      SftpInstrumentation.done(lockTrace);
      try {
        if (!ps.disposed && !ps.ssh.isConnected()) { ps.dispose(); STREAM_POOL.remove(key, ps); } // dropped by the server
        if (ps.disposed || STREAM_POOL.get(key) != ps) {
          if (LOG.isInfoEnabled()) {
            LOG.info(String.format("[sftp] stream.retry(out) key=%s disposed=%s remapped=%s",
                key, ps.disposed, (STREAM_POOL.get(key) != ps)));
          }
          ps.lock.unlock();
          continue;
        }
        // WRITE with CREAT and TRUNC creates the file if absent and empties it if present.
        final RemoteFile rf =
            SftpInstrumentation.timeIO("open(write)", remotePath,
                () -> ps.sftp.open(remotePath, EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.TRUNC)));
        // Writing starts at offset 0 of the just-truncated file.
        final OutputStream core = rf.new RemoteFileOutputStream(
            0L);
        final OutputStream base = buffered ? new BufferedOutputStream(core, 65536) : core;
  final Object writeTrace = SftpInstrumentation.start("stream.write", remotePath);
        // As with input streams, the session lock stays held until this wrapper closes the remote
        // file and calls unlockSession.
        return new PooledRemoteOutputStream(base, remotePath, writeTrace, new PooledRemoteOutputStream.CloseHook() {
          @Override public void closeRemoteFile() throws IOException { rf.close(); }
          @Override public void unlockSession() { ps.lock.unlock(); }
        });
      } catch (final IOException ioe) {
        if (LOG.isWarnEnabled()) {
          LOG.warn(String.format("[sftp] stream open(out) failed key=%s path=%s err=%s",
              key, remotePath, ioe.getClass().getName()), ioe);
        }
        // Any open failure evicts the session and releases the lock before rethrowing.
        ps.dispose();
        STREAM_POOL.remove(key, ps);
        ps.lock.unlock();
        throw ioe;
      }
    }
  }
}
