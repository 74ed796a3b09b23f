package com.garmedor.vfs.provider.sftp.hostkey;

import java.util.Locale;

/**
 * One host key the server offered, for one host, and what is already known about it.
 *
 * <p>Immutable.
 */
public final class PresentedHostKey {

	public static final int DEFAULT_PORT = 22;

	private final String host;
	private final int port;
	private final String type;
	private final byte[] blob;
	private final HostKeyStatus status;

	PresentedHostKey(String host, int port, String type, byte[] blob, HostKeyStatus status) {
		// Normalised here, so matching ignores case and surrounding spaces. For example, "
		// Example.COM" becomes "example.com".
		this.host = normalizeHost(host);
		this.port = port;
		this.type = type;
		// Copied in and out, so no caller can change the key after construction.
		this.blob = blob.clone();
		this.status = status;
	}

	/** @return the same key and host with a different decision about it */
	PresentedHostKey withStatus(HostKeyStatus newStatus) {
		// Returns this same instance when the status is unchanged.
		return newStatus == status
				? this
				: new PresentedHostKey(host, port, type, blob, newStatus);
	}

	/** @return the host, trimmed and lowercased */
	public String host() {
		return host;
	}

	/** @return the port */
	public int port() {
		return port;
	}

	/** @return what {@code known_hosts} already says about this host and key */
	public HostKeyStatus status() {
		return status;
	}

	/** @return the algorithm name, e.g. {@code ssh-ed25519} */
	public String keyType() {
		return type;
	}

	/** @return the fingerprint, for a person to read */
	public String fingerprint() {
		return HostKeyBlobs.fingerprint(blob);
	}

	/** @return the {@code known_hosts} field that names this host */
	public String hostEntry() {
		return hostEntry(host, port);
	}

	/**
	 * How to name the host in text a person reads: {@code host} for the default port and
	 * {@code host:port} otherwise.
	 *
	 * <p>Unlike {@link #hostEntry}, the port is not wrapped in brackets.
	 */
	public String displayHost() {
		return port == DEFAULT_PORT ? host : host + ":" + port;
	}

	/** @return a copy of the wire-format key */
	byte[] blob() {
		return blob.clone();
	}

	/** @return the key as a {@code known_hosts} line */
	String knownHostsLine() {
		return hostEntry() + " " + type + " " + HostKeyBlobs.base64(blob);
	}

	/** Trims and lowercases the host; {@code null} becomes the empty string. */
	static String normalizeHost(String host) {
		return host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
	}

	static String hostEntry(String host, int port) {
		// For example, ("h", 22) gives "h" and ("h", 2222) gives "[h]:2222".
		return port == DEFAULT_PORT ? host : "[" + host + "]:" + port;
	}

	@Override
	public String toString() {
		return hostEntry() + " " + type + " " + fingerprint() + " " + status;
	}
}
