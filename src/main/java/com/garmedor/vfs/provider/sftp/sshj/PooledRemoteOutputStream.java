package com.garmedor.vfs.provider.sftp.sshj;

import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream wrapper returned to VFS callers. Delegates {@link #write(byte[], int, int)} and
 * {@link #write(int)} directly to the sshj-returned stream and, on {@link #close()}: closes/flushes
 * the underlying {@link java.io.OutputStream}, closes the underlying
 * {@link net.schmizz.sshj.sftp.RemoteFile}, and unlocks the per-session lock via the supplied
 * {@link CloseHook}.
 */
final class PooledRemoteOutputStream extends FilterOutputStream {

  private static final Logger LOG = LoggerFactory.getLogger(PooledRemoteOutputStream.class);

  interface CloseHook {
    void closeRemoteFile() throws IOException;
    void unlockSession();
  }

  private final String path;
  private final Object writeTrace;
  private final CloseHook hook;
  private final SftpCopyMeter meter;
  private boolean closed;

  PooledRemoteOutputStream(OutputStream base, String path, Object writeTrace, CloseHook hook) {
    super(base);
    this.path = path;
    this.writeTrace = writeTrace;
    this.hook = hook;
    this.meter = new SftpCopyMeter("write", path);
  }

  @Override
  public void write(int b) throws IOException {
    out.write(b);
    meter.recordBytes(1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // This override sends the whole chunk to the sshj stream in one call rather than
    // FilterOutputStream's per-byte loop.
    out.write(b, off, len);
    // Bytes are counted only after the write returns, so a write that throws adds nothing to the
    // total.
    meter.recordBytes(len);
  }

  @Override
  public void close() throws IOException {
    // The flag makes close() run once, so the remote file is closed and the session unlocked at
    // most once even if close() is called again.
    if (closed) {
      return;
    }
    closed = true;

    // Closing the filter stream flushes buffered bytes before the remote file is closed.
    try {
      super.close();
    } finally {
      try {
        Object closeTrace = SftpInstrumentation.start("stream.close(write)", path);
        try {
          hook.closeRemoteFile();
          SftpInstrumentation.done(closeTrace);
        } catch (IOException e) {
          // A failure to close the remote handle is only logged.
          SftpInstrumentation.fail(closeTrace, e);
          if (LOG.isDebugEnabled()) {
            LOG.debug("RemoteFile.close failed for " + path, e);
          }
        }
      } finally {
        // These steps sit in a finally so the trace ends, the summary is logged and the session is
        // unlocked even when flushing or closing the remote file throws.
        SftpInstrumentation.done(writeTrace);
        meter.close();
        hook.unlockSession();
      }
    }
  }

  /**
   * Counts bytes handed to write calls that returned, not bytes confirmed by the server.
   */
  long bytesWritten() {
    return meter.bytes();
  }

  /**
   * True once the degraded-throughput warning has fired for this stream.
   */
  boolean wasDegradedWarned() {
    return meter.wasDegradedWarned();
  }
}
