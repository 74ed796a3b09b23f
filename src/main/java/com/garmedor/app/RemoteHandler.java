/*
 * Handles the app's remote commands. The part of the command id after the common prefix picks the
 * action: the classic dialog or the sheet, folder or file, open or save. The chosen UriInfo is
 * then resolved to an IFile through the plug-in's resource factory. A progress dialog runs the
 * listing, reading or copying off the UI thread and collects the text in a buffer. Only a success
 * records the URI as recent in the shared DocBoss and shows the buffer; a failure is logged and
 * shown as an error.
 */
package com.garmedor.app;

import com.deltopia.interfaces.ICopyFrom;
import com.deltopia.io.FileType;
import com.deltopia.io.IFile;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.garmedor.App;
import com.garmedor.UriInfo;
import com.garmedor.resources.FileResource;
import com.garmedor.resources.FolderResource;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.ui.Alerts;
import com.garmedor.vfs.internal.VfsPlugin;
import com.garmedor.vfs.internal.VfsResourceFactory;
import com.garmedor.vfs.internal.ui.dialogs.RemoteResourceDialog;
import com.garmedor.vfs.internal.ui.dialogs.RemoteResourceSheet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Calls the plug-in as the product does: a dialog chooses a remote resource, which is then opened
 * (a folder's listing, a file's first lines) or written (a local file copied to it).
 */
public class RemoteHandler extends AbstractHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteHandler.class);
    private static final String ID = "com.garmedor.app."; //$NON-NLS-1$
    private static final int MAX_LINES = 20;

    @Override
    public Object execute(final ExecutionEvent event) {
        // Stripping the prefix ID turns com.garmedor.app.saveFile into saveFile; any id other than
        // openFolder, saveFile or openFileClassic opens a file with the sheet.
        final String command = event.getCommand().getId().substring(ID.length());
        final Shell shell = HandlerUtil.getActiveShell(event);
        final boolean folder = command.equals("openFolder"); //$NON-NLS-1$
        final boolean save = command.equals("saveFile"); //$NON-NLS-1$
        final Role role = Role.LEFT;
        final String roleName = "Left"; //$NON-NLS-1$
        final IPreferenceStore prefs = VfsPlugin.getDefault().getPreferenceStore();
        // Recent URIs are kept per kind, so a folder command sees only folders; the most recent
        // one, if any, is given to the sheet.
        final List<UriInfo> recent = App.instance().docBoss().recentUriInfos(folder ? FileType.FOLDER : FileType.FILE, role);

        final UriInfo uriInfo = command.equals("openFileClassic") //$NON-NLS-1$
                ? new RemoteResourceDialog(role, true, true, roleName, prefs).show()
                : new RemoteResourceSheet(role, !folder, !save, roleName, prefs, recent.isEmpty() ? null : recent.get(0)).show();
        // A null result ends the command with no record and no message.
        if (uriInfo == null) {
            return null;
        }
        // Only saving asks for a local source file; a cancelled file dialog gives null and ends
        // the command.
        final String local = save ? new FileDialog(shell, SWT.OPEN).open() : null;
        if (save && local == null) {
            return null;
        }
        final StringBuilder out = new StringBuilder();
        try {
            // run(true, false, …) works on a separate thread and offers no cancel button; out
            // collects the text shown after run returns.
            new ProgressMonitorDialog(shell).run(true, false, pm -> {
                try {
                    final IResource resource = VfsResourceFactory.getInstance().createResource(uriInfo, save, true);
                    final IFile file = resource.factory().resolveFile(uriInfo);
                    if (save) {
                        out.append(uriInfo.uri()).append(": ").append(copy(new File(local), file)).append(" bytes written"); //$NON-NLS-1$
                    } else if (resource instanceof FolderResource) {
                        // Each child becomes one tab-separated line: its kind, name, size and
                        // modification time.
                        for (final IFile child : file.listFiles(0, pm)) {
                            out.append(child.isDirectory(true) ? "folder\t" : "file\t").append(child.getName()) //$NON-NLS-1$ //$NON-NLS-2$
                                    .append('\t').append(child.size()).append('\t')
                                    .append(new Date(child.getLastModifiedTime())).append('\n');
                        }
                    } else {
                        out.append(uriInfo.uri()).append(": ").append(file.size()).append(" bytes\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
                        // Only the first MAX_LINES lines are read, decoded as UTF-8;
                        // try-with-resources closes the content stream.
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                                ((FileResource) resource).createContentStream(), StandardCharsets.UTF_8))) {
                            String line;
                            for (int i = 0; i < MAX_LINES && (line = reader.readLine()) != null; i++) {
                                out.append(line).append('\n');
                            }
                        }
                    }
                } catch (final IOException e) {
                    // The runnable may throw only InvocationTargetException or
                    // InterruptedException, so the IOException is wrapped and unwrapped again
                    // below.
                    throw new InvocationTargetException(e);
                }
            });
        } catch (final InvocationTargetException | InterruptedException e) {
            // The URI is printed through UriInfo.toString, which leaves out a password in its user
            // info.
            final Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            LOG.warn("Couldn't " + command + " " + uriInfo, cause); //$NON-NLS-1$ //$NON-NLS-2$
            MessageDialog.openError(shell, event.getCommand().getId(), Alerts.fetchErrorMessage(cause));
            return null;
        }
        // The URI is added to the recent list only after the work succeeded, so a failed URI is
        // never added.
        App.instance().docBoss().addRecentUriInfo(uriInfo, role);
        // An empty buffer can only come from a folder without children, because the save and file
        // branches always append the URI.
        MessageDialog.openInformation(shell, uriInfo.uri(), out.length() == 0 ? "(empty folder)" : out.toString()); //$NON-NLS-1$
        return null;
    }

    private static long copy(final File local, final IFile remote) throws IOException {
        try (InputStream in = new FileInputStream(local)) {
            // A remote file that implements ICopyFrom copies the stream itself and is passed the
            // local modification time; otherwise the bytes go through a new output stream.
            if (remote instanceof ICopyFrom) {
                return ((ICopyFrom) remote).copyFrom(in, remote.getName(), null, local.lastModified(), null);
            }
            try (OutputStream os = remote.createOutputStream(true)) {
                // transferTo returns the number of bytes copied, which is reported as bytes
                // written.
                return in.transferTo(os);
            }
        }
    }
}
