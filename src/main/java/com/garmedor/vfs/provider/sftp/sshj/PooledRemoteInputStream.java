package com.garmedor.vfs.provider.sftp.sshj;

import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream wrapper returned to VFS callers. Delegates {@link #read()} and {@link #read(byte[], int, int)}
 * directly to the sshj-returned stream and, on {@link #close()}: closes the sshj stream, then closes the
 * underlying {@link net.schmizz.sshj.sftp.RemoteFile} and unlocks the per-session lock via the supplied
 * {@link CloseHook}.
 */
final class PooledRemoteInputStream extends FilterInputStream {

  private static final Logger LOG = LoggerFactory.getLogger(PooledRemoteInputStream.class);

  interface CloseHook {
    void closeRemoteFile() throws IOException;
    void unlockSession();
  }

  private final String path;
  private final Object readTrace;
  private final CloseHook hook;
  private final SftpCopyMeter meter;
  private boolean closed;

  PooledRemoteInputStream(InputStream base, String path, Object readTrace, CloseHook hook) {
    super(base);
    this.path = path;
    this.readTrace = readTrace;
    this.hook = hook;
    this.meter = new SftpCopyMeter("read", path);
  }

  @Override
  public int read() throws IOException {
    int b = in.read();
    // Only -1 means end of stream; a returned byte value of 0 still counts as one byte.
    if (b >= 0) {
      meter.recordBytes(1);
    }
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int n = in.read(b, off, len);
    // sshj read returns -1 at EOF; SftpCopyMeter.recordBytes ignores the non-positive value.
    meter.recordBytes(n);
    return n;
  }

  @Override
  public void close() throws IOException {
    // The flag makes close() run once, so the remote file is closed and the session unlocked at
    // most once even if close() is called again.
    if (closed) {
      return;
    }
    closed = true;

    try {
      super.close();
    } finally {
      try {
        Object closeTrace = SftpInstrumentation.start("stream.close(read)", path);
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
        // unlocked even when super.close() or the close hook throws.
        SftpInstrumentation.done(readTrace);
        meter.close();
        hook.unlockSession();
      }
    }
  }

  long bytesRead() {
    return meter.bytes();
  }
}
