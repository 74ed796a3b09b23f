package com.garmedor.ui;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.vfs2.FileSystemException;

/**
 * Turns failures into text for alerts.
 */
public final class Alerts {

    private Alerts() {
    }

    /**
     * The messages of the exception and of its causes, outermost first, one a line, each once.
     * Messages that only repeat a cause ("java.io.IOException: ...") are left out, as are causes
     * without a message; a chain without any message gives the name of the outermost exception.
     * Commons VFS messages come already localized with their arguments (a failed FTP login reads
     * {@code Could not login to FTP server on "host" as user "name".}).
     */
    public static String fetchErrorMessage(Throwable throwable) {
        Set<String> messages = new LinkedHashSet<>();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = throwable; t != null && seen.add(t); t = t.getCause()) {
            String message = message(t);
            Throwable cause = t.getCause();
            if (message != null && !message.isBlank() && (cause == null || !message.equals(cause.toString()))) {
                messages.add(message.trim());
            }
        }
        if (messages.isEmpty()) {
            return throwable != null ? throwable.getClass().getSimpleName() : ""; //$NON-NLS-1$
        }
        return String.join("\n", messages); //$NON-NLS-1$
    }

    private static String message(Throwable t) {
        String message = t.getLocalizedMessage();
        if (t instanceof FileSystemException) {
            // A code VFS has no text for is the text itself, e.g. a wrapped cause's message.
            String code = ((FileSystemException) t).getCode();
            if (code != null && ("Unknown message with code \"" + code + "\".").equals(message)) { //$NON-NLS-1$ //$NON-NLS-2$
                message = code;
            }
        }
        return message;
    }
}
