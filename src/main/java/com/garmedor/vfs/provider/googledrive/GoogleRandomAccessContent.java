/*
 * Gives read-only random access to a Google Drive file by reading one download stream forward from
 * a tracked position. Seeking only records the new position and drops the current stream. The next
 * read opens a fresh stream from the file and skips to that position. A wrapper around the stream
 * advances the position on every byte read or skipped, so getFilePointer matches what the base
 * class has read.
 */
package com.garmedor.vfs.provider.googledrive;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.AbstractRandomAccessStreamContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * Read-only random access to the content of a Google Drive file: reads a download stream from
 * the current position; seeking drops the stream, the next read opens a new one and skips to
 * the position.
 */
final class GoogleRandomAccessContent extends AbstractRandomAccessStreamContent {

    private final GoogleFileObject file;
    /**
     * Offset of the next byte to read; set by seek and advanced by the stream wrapper.
     */
    private long filePointer;
    /**
     * Open stream positioned at filePointer, or null until the next read opens one.
     */
    private DataInputStream dis;

    GoogleRandomAccessContent(final GoogleFileObject file, final RandomAccessMode mode) {
        super(mode);
        this.file = file;
    }

    @Override
    public long getFilePointer() {
        return filePointer;
    }

    @Override
    public void seek(final long pos) throws IOException {
        // Returning early keeps the open stream, so seeking to the current offset starts no new
        // download.
        if (pos == filePointer) {
            return;
        }
        if (pos < 0) {
            throw new FileSystemException("vfs.provider/random-access-invalid-position.error", pos); //$NON-NLS-1$
        }
        close();
        filePointer = pos;
    }

    @Override
    protected DataInputStream getDataInputStream() throws IOException {
        if (dis != null) {
            return dis;
        }

        final InputStream in = file.getInputStream();
        try {
            long remaining = filePointer;
            while (remaining > 0) {
                long skipped = in.skip(remaining);
                // skip may return 0 before the end, so one byte is read to tell a stall from the
                // end. For example, seeking to 10 in a 5-byte file throws EOFException here.
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        throw new EOFException("Position " + filePointer + " is beyond the end of " + file); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
        } catch (final IOException ex) {
            // The new stream is closed here because dis is not yet set, so close() would not reach
            // it.
            in.close();
            throw ex;
        }

        dis = new DataInputStream(new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                final int b = super.read();
                if (b >= 0) {
                    filePointer++;
                }
                return b;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                final int n = super.read(b, off, len);
                if (n > 0) {
                    filePointer += n;
                }
                return n;
            }

            @Override
            public long skip(final long n) throws IOException {
                final long skipped = super.skip(n);
                if (skipped > 0) {
                    filePointer += skipped;
                }
                return skipped;
            }
        });
        return dis;
    }

    @Override
    public long length() throws IOException {
        return file.getContent().getSize();
    }

    @Override
    public void close() throws IOException {
        if (dis != null) {
            final DataInputStream stream = dis;
            // dis is cleared before closing, so even if close fails, the next read reopens the
            // stream.
            dis = null;
            stream.close();
        }
    }
}
