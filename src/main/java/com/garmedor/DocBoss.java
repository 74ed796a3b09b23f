package com.garmedor;

import com.garmedor.script.Role;
import com.deltopia.io.FileType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of the documents opened: the recently used URIs, in memory, per {@link Role} and
 * kind of resource.
 */
public final class DocBoss {

    /** How many recent URIs are kept per role and kind. */
    static final int MAX_RECENT = 10;

    private final Map<String, LinkedList<UriInfo>> recent = new HashMap<String, LinkedList<UriInfo>>();

    DocBoss() {
    }

    private static String key(final FileType fileType, final Role role) {
        return role + "/" + fileType; //$NON-NLS-1$
    }

    /**
     * The recently used URIs for files or folders opened for the role, most recent first.
     */
    public synchronized List<UriInfo> recentUriInfos(final FileType fileType, final Role role) {
        final List<UriInfo> list = recent.get(key(fileType, role));
        return list != null ? new ArrayList<UriInfo>(list) : new ArrayList<UriInfo>(0);
    }

    /**
     * Records a URI opened for the role as the most recent one of its kind
     * ({@link UriInfo#fileType()}); an earlier entry of the same URI, user and account is replaced,
     * the oldest beyond {@link #MAX_RECENT} are dropped.
     */
    public synchronized void addRecentUriInfo(final UriInfo uriInfo, final Role role) {
        if (uriInfo.isEmpty()) {
            return;
        }
        final LinkedList<UriInfo> list = recent.computeIfAbsent(key(uriInfo.fileType(), role),
                k -> new LinkedList<UriInfo>());
        for (final Iterator<UriInfo> it = list.iterator(); it.hasNext();) {
            final UriInfo old = it.next();
            if (old.uri().equals(uriInfo.uri()) && old.username().equals(uriInfo.username())
                    && old.email().equals(uriInfo.email())) {
                it.remove();
            }
        }
        list.addFirst(uriInfo);
        while (list.size() > MAX_RECENT) {
            list.removeLast();
        }
    }
}
