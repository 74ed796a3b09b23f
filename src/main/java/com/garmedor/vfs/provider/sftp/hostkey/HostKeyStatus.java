package com.garmedor.vfs.provider.sftp.hostkey;

/**
 * What the {@code known_hosts} files say about a key a host presented.
 */
public enum HostKeyStatus {
	/** An entry for the host holds this key. */
	KNOWN,
	/** No entry for the host holds a key of this type. */
	UNKNOWN,
	/** The host is known with another key of this type. */
	CHANGED,
	/** The key is marked {@code @revoked}. */
	REVOKED,
	/** The key cannot be encoded or its type cannot be read, so it cannot be checked. */
	UNSUPPORTED
}
