package com.garmedor.vfs.provider.sftp.hostkey;

import com.garmedor.vfs.internal.Msg;

import java.io.IOException;

import org.eclipse.osgi.util.NLS;

/**
 * The host key was not trusted, and so the connection was not made.
 */
public final class SftpHostKeyException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * PresentedHostKey does not implement Serializable, so after deserialisation getKey() returns
	 * null.
	 */
	private final transient PresentedHostKey key;
	private final KnownHostsStore.Trust trust;

	public SftpHostKeyException(PresentedHostKey key, KnownHostsStore.Trust trust, Throwable sshFailure) {
		super(message(key, trust));
		this.key = key;
		this.trust = trust;
		if (sshFailure != null) {
			// Kept as suppressed rather than as the cause, because the message explains the trust
			// decision and not the SSH error.
			addSuppressed(sshFailure);
		}
	}

	/** @return the key that was not trusted */
	public PresentedHostKey getKey() {
		return key;
	}

	/** @return why the key was not trusted */
	public KnownHostsStore.Trust getTrust() {
		return trust;
	}

	static String message(PresentedHostKey key, KnownHostsStore.Trust trust) {
		String host = key.displayHost();
		switch (trust) {
			case REVOKED:
				return NLS.bind(Msg.SftpHostKey_revoked, host, key.keyType());
			case UNSUPPORTED:
				return NLS.bind(Msg.SftpHostKey_unsupported, host);
			// REFUSED, and TRUSTED if it is ever passed, both report the fingerprint so the user
			// can compare it.
			default:
				return NLS.bind(Msg.SftpHostKey_refused,
						new Object[] { host, key.keyType(), key.fingerprint() });
		}
	}
}
