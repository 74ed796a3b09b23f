package com.deltopia.io;

import com.deltopia.interfaces.ISyncProgressMonitor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Counts the bytes read, reports them to a monitor and stops reading when the monitor is cancelled.
 */
public class ProgressMonitorInputStream extends FilterInputStream {

    private final String name;
    private final ISyncProgressMonitor monitor;
    private long totalBytes;

    /**
     * @param name    the name of what is read (for the cancel message)
     * @param monitor may be null
     */
    public ProgressMonitorInputStream(String name, InputStream in, ISyncProgressMonitor monitor) {
        super(in);
        this.name = name;
        this.monitor = monitor;
    }

    /** @return the number of bytes read so far */
    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public int read() throws IOException {
        checkCanceled();
        final int b = super.read();
        if (b != -1) {
            count(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkCanceled();
        final int n = super.read(b, off, len);
        if (n > 0) {
            count(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        checkCanceled();
        final long skipped = super.skip(n);
        if (skipped > 0) {
            count(skipped);
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // a reset would count bytes twice
        return false;
    }

    private void count(long n) {
        totalBytes += n;
        if (monitor != null) {
            monitor.worked(n);
        }
    }

    private void checkCanceled() throws InterruptedIOException {
        if (monitor != null && monitor.isCanceled()) {
            throw new InterruptedIOException("Reading cancelled: " + name); //$NON-NLS-1$
        }
    }
}
