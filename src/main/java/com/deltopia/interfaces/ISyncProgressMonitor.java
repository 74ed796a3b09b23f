package com.deltopia.interfaces;

/**
 * Receives the progress of a blocking copy and may cancel it. Called on the copying thread.
 */
public interface ISyncProgressMonitor {

    /** Reports that the given number of bytes were copied since the last report. */
    void worked(long bytes);

    /** @return true if the copy should stop */
    boolean isCanceled();
}
