package net.schmizz.sshj.sftp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;

import net.schmizz.sshj.sftp.Response.StatusCode;

/**
 * A directory listing that can be cancelled between READDIR batches. Lives in sshj's package
 * because it reads the protected request machinery of {@link RemoteDirectory}.
 */
public final class SftpListing {

    private SftpListing() {
    }

    /**
     * Reads the entries of {@code dir} as {@link RemoteDirectory#scan} does, without {@code .}
     * and {@code ..}.
     *
     * @param pm checked before each READDIR request; may be {@code null}
     * @throws InterruptedIOException when the monitor is cancelled or the thread interrupted
     */
    public static List<RemoteResourceInfo> scanCancelable(RemoteDirectory dir, IProgressMonitor pm)
            throws IOException {
        final SFTPEngine engine = dir.requester;
        final List<RemoteResourceInfo> entries = new ArrayList<>();
        while (true) {
            if ((pm != null && pm.isCanceled()) || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Listing cancelled"); //$NON-NLS-1$
            }
            final Response res = engine.request(dir.newRequest(PacketType.READDIR))
                    .retrieve(engine.getTimeoutMs(), TimeUnit.MILLISECONDS);
            switch (res.getType()) {
                case NAME:
                    final int count = res.readUInt32AsInt();
                    for (int i = 0; i < count; i++) {
                        final String name = res.readString(engine.sub.getRemoteCharset());
                        res.readString(); // the long name, not used
                        final FileAttributes attrs = res.readFileAttributes();
                        if (".".equals(name) || "..".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
                            continue;
                        }
                        entries.add(new RemoteResourceInfo(
                                engine.getPathHelper().getComponents(dir.path, name), attrs));
                    }
                    break;
                case STATUS:
                    res.ensureStatusIs(StatusCode.EOF);
                    return entries;
                default:
                    throw new SFTPException("Unexpected packet: " + res.getType()); //$NON-NLS-1$
            }
        }
    }
}
