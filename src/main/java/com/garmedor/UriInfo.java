package com.garmedor;

import com.deltopia.StringUtil;
import com.deltopia.io.ContentType;
import com.deltopia.io.FileType;
import com.deltopia.io.UriInfoKey;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * A URI of a resource with the kind of resource it names and the properties that come with it
 * (credentials, connection options, text options). Immutable.
 */
public final class UriInfo {

    private final String uri;
    private final FileType fileType;
    private final ContentType contentType;
    private final String displayName;
    private final Map<UriInfoKey, Object> properties;

    /**
     * @param properties copied; may be null
     */
    public UriInfo(final String uri, final FileType fileType, final Map<UriInfoKey, Object> properties) {
        this(uri, fileType, null, null, properties);
    }

    /**
     * @param cType       null: {@link ContentType#FOLDER} for a folder, else {@link ContentType#UNKNOWN}
     * @param displayName the name shown instead of the URI, or null
     * @param properties  copied; may be null
     */
    public UriInfo(final String uri, final FileType fileType, final ContentType cType, final String displayName,
            final Map<UriInfoKey, Object> properties) {
        this.uri = StringUtil.makeSafe(uri);
        this.fileType = fileType != null ? fileType : FileType.UNKNOWN;
        this.contentType = cType != null ? cType
                : this.fileType.isFolder() ? ContentType.FOLDER : ContentType.UNKNOWN;
        this.displayName = displayName;
        final Map<UriInfoKey, Object> props = new EnumMap<UriInfoKey, Object>(UriInfoKey.class);
        if (properties != null) {
            for (final Map.Entry<UriInfoKey, Object> entry : properties.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    props.put(entry.getKey(), entry.getValue());
                }
            }
        }
        this.properties = Collections.unmodifiableMap(props);
    }

    public String uri() {
        return uri;
    }

    public FileType fileType() {
        return fileType;
    }

    public ContentType contentType() {
        return contentType;
    }

    /** The properties, read only. */
    public Map<UriInfoKey, Object> properties() {
        return properties;
    }

    /** The property's value, or defaultValue if it is not set. */
    public Object property(final UriInfoKey key, final Object defaultValue) {
        final Object value = properties.get(key);
        return value != null ? value : defaultValue;
    }

    private String stringProperty(final UriInfoKey key) {
        final Object value = properties.get(key);
        return value != null ? value.toString() : ""; //$NON-NLS-1$
    }

    /**
     * The start and end of the URI's user info ("user" or "user:password"), null if it has none.
     */
    private int[] userInfoRange() {
        final int schemeEnd = uri.indexOf("://"); //$NON-NLS-1$
        if (schemeEnd < 0) {
            return null;
        }
        final int start = schemeEnd + 3;
        int end = uri.length();
        for (int i = start; i < uri.length(); i++) {
            final char c = uri.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        final int at = uri.lastIndexOf('@', end - 1);
        return at < start ? null : new int[] {start, at};
    }

    /** The user (0) or the password (1) of the URI's user info, decoded; "" if none. */
    private String userInfo(final int part) {
        final int[] range = userInfoRange();
        if (range == null) {
            return ""; //$NON-NLS-1$
        }
        final String info = uri.substring(range[0], range[1]);
        final int colon = info.indexOf(':');
        if (colon < 0) {
            return part == 0 ? decode(info) : ""; //$NON-NLS-1$
        }
        return decode(part == 0 ? info.substring(0, colon) : info.substring(colon + 1));
    }

    /** Decodes the %XX escapes (UTF-8); a malformed escape is kept as it is. */
    private static String decode(final String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            final int hi = c == '%' && i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            final int lo = hi >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
            if (lo >= 0) {
                bytes.write(hi << 4 | lo);
                i += 2;
            } else {
                final byte[] encoded = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(encoded, 0, encoded.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The user name property, else the user of the URI's user info; "" if neither. */
    public String username() {
        final String name = stringProperty(UriInfoKey.USERNAME);
        if (!name.isEmpty()) {
            return name;
        }
        return userInfo(0);
    }

    /** The password property, else the password of the URI's user info; "" if neither. */
    public String password() {
        final String pwd = stringProperty(UriInfoKey.PASSWORD);
        if (!pwd.isEmpty()) {
            return pwd;
        }
        return userInfo(1);
    }

    /** The path of the private key file for SSH, "" if none. */
    public String sshKey() {
        return stringProperty(UriInfoKey.SSH_KEY);
    }

    public String sshPassphrase() {
        return stringProperty(UriInfoKey.SSH_PASSPHRASE);
    }

    /** The e-mail of the cloud account, "" if none. */
    public String email() {
        return stringProperty(UriInfoKey.EMAIL);
    }

    /** The OAuth token of the cloud account, "" if none. */
    public String authToken() {
        return stringProperty(UriInfoKey.AUTH_TOKEN);
    }

    /** The id of the cloud account, "" if none. */
    public String accountId() {
        return stringProperty(UriInfoKey.ACCOUNT_ID);
    }

    /**
     * Whether the paths of an FTP or SFTP URI are relative to the user's directory; true unless
     * the property says otherwise (the default of Commons VFS).
     */
    public boolean isUserDirRoot() {
        final Object value = properties.get(UriInfoKey.USER_DIR_IS_ROOT);
        return value instanceof Boolean ? (Boolean) value : value == null || Boolean.parseBoolean(value.toString());
    }

    /** Whether this has neither a URI nor any properties. */
    public boolean isEmpty() {
        return uri.isEmpty() && properties.isEmpty();
    }

    /** The display name if there is one, else the URI without the password of its user info. */
    @Override
    public String toString() {
        if (displayName != null) {
            return displayName;
        }
        final int[] range = userInfoRange();
        final int colon = range != null ? uri.indexOf(':', range[0]) : -1;
        return colon >= 0 && colon < range[1] ? uri.substring(0, colon) + uri.substring(range[1]) : uri;
    }
}
