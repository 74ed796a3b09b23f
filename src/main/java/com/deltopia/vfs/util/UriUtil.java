package com.deltopia.vfs.util;

import com.deltopia.io.VfsUtil;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.vfs2.provider.UriParser;

/**
 * URI escaping and the keys under which credentials of a server are kept in the secure preferences.
 */
public final class UriUtil {

    private static final String PASSWORD_KEY_PREFIX = "password:"; //$NON-NLS-1$
    private static final String PASSPHRASE_KEY_PREFIX = "sshPassphrase:"; //$NON-NLS-1$

    /** RFC 2396 unreserved characters besides letters and digits. */
    private static final String MARKS = "-_.!~*'()"; //$NON-NLS-1$
    /** RFC 2396 reserved characters, the fragment separator and the IPv6 brackets. */
    private static final String RESERVED = ";/?:@&=+$,#[]"; //$NON-NLS-1$
    private static final char[] HEX = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

    private UriUtil() {
    }

    /**
     * %-escapes (UTF-8) every character of s except letters, digits, the unreserved marks
     * "-_.!~*'()" and the characters in allowed. '%' is always escaped.
     *
     * @param allowed characters left as they are, e.g. "/" for a path
     */
    public static String escapeUriComponent(String s, String allowed) {
        if (s == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            if (ch != '%' && (isUnreserved(ch) || (allowed != null && allowed.indexOf(ch) >= 0))) {
                sb.append(ch);
                continue;
            }
            final int cp = s.codePointAt(i);
            if (Character.charCount(cp) == 2) {
                i++;
            }
            for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
        }
        return sb.toString();
    }

    /**
     * @return true if the URI is in escaped form: only URI characters (RFC 2396/2732) and every
     *         '%' starts a %XX escape. Such a URI can be given to
     *         {@code new org.apache.commons.httpclient.URI(uri, true)}.
     */
    public static boolean isEscaped(String uri) {
        if (uri == null) {
            return false;
        }
        final int len = uri.length();
        for (int i = 0; i < len; i++) {
            final char ch = uri.charAt(i);
            if (ch == '%') {
                if (i + 2 >= len || Character.digit(uri.charAt(i + 1), 16) < 0
                        || Character.digit(uri.charAt(i + 2), 16) < 0) {
                    return false;
                }
                i += 2;
            } else if (!isUnreserved(ch) && RESERVED.indexOf(ch) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The secure preference key of a user's password on a server.
     *
     * @param uri  a URI of the server: a full one ("sftp://host:2222/dir/file", also nested ones
     *             like "zip:sftp://host/a.zip!/"), or the root "//host:2222/" that
     *             {@link VfsUtil#getRootName(StringBuilder)} gives
     * @param user the user name
     * @return the same key for every URI of the same host and port (as written in the URI) and
     *         user, whatever the path
     */
    public static String constructUriPasswordPrefKey(String uri, String user) {
        return PASSWORD_KEY_PREFIX + serverKey(uri, user);
    }

    /**
     * The secure preference key of the pass phrase of a user's SSH key on a server; built like
     * {@link #constructUriPasswordPrefKey(String, String)}.
     */
    public static String constructSshPassphrasePrefKey(String uri, String user) {
        return PASSPHRASE_KEY_PREFIX + serverKey(uri, user);
    }

    /**
     * "user@host[:port]" of the innermost authority of the URI. The scheme is left out: the root
     * that SSHJ looks the key up with has none. Escaped so the key has no '/'.
     */
    private static String serverKey(String uri, String user) {
        final String root = rootOf(uri == null ? "" : uri); //$NON-NLS-1$
        String authority = (root == null) ? "" : root.substring(2, root.length() - 1); //$NON-NLS-1$
        final int at = authority.lastIndexOf('@');
        if (at >= 0) {
            authority = authority.substring(at + 1);
        }
        String host = authority;
        String port = ""; //$NON-NLS-1$
        final int colon = authority.lastIndexOf(':');
        if (colon >= 0 && colon > authority.lastIndexOf(']')) {
            host = authority.substring(0, colon);
            final String digits = authority.substring(colon + 1);
            try {
                port = digits.isEmpty() ? "" : ":" + Integer.parseInt(digits); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (NumberFormatException ex) {
                port = ":" + digits; //$NON-NLS-1$
            }
        }
        return escapeUriComponent(user == null ? "" : user, null) + '@' //$NON-NLS-1$
                + escapeUriComponent(host.toLowerCase(Locale.ROOT), "[]:") + port; //$NON-NLS-1$
    }

    /** The root ("//authority/") of the innermost layer of the URI, as SSHJ builds it. */
    @SuppressWarnings("deprecation") // the same scheme syntax check SshjConnectionManager uses
    private static String rootOf(String uri) {
        final StringBuilder name = new StringBuilder(uri);
        String root = null;
        while (UriParser.extractScheme(name.toString(), name) != null) {
            root = VfsUtil.getRootName(name);
        }
        // a root given without scheme
        return (root != null) ? root : VfsUtil.getRootName(name);
    }

    private static boolean isUnreserved(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                || MARKS.indexOf(ch) >= 0;
    }
}
