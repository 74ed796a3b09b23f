package com.deltopia.io;

import com.deltopia.interfaces.ISyncProgressMonitor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class StreamUtil {

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private StreamUtil() {
    }

    /**
     * Copies the input to the output until the input ends; neither stream is closed.
     *
     * @param bufferSize the buffer size, 0 or less for a default
     * @param spm        gets the bytes copied and may cancel, may be null
     * @return the number of bytes copied
     * @throws InterruptedIOException if the monitor was cancelled
     */
    public static long copyStream(InputStream in, OutputStream out, int bufferSize, ISyncProgressMonitor spm)
            throws IOException {
        final byte[] buffer = new byte[bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (spm != null && spm.isCanceled()) {
                throw new InterruptedIOException("Copy cancelled after " + total + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            out.write(buffer, 0, n);
            total += n;
            if (spm != null) {
                spm.worked(n);
            }
        }
        out.flush();
        return total;
    }

    /**
     * Closes the stream, ignoring null and any failure.
     */
    public static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException | RuntimeException ex) {
                // ignored on purpose
            }
        }
    }
}
