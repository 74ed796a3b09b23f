package com.garmedor.vfs.provider.sftp.hostkey;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Base64;

import net.schmizz.sshj.common.Buffer;
import net.schmizz.sshj.common.KeyType;

/**
 * Host keys in the SSH wire format ({@code string type, key data...}), as {@code known_hosts}
 * holds them in base64.
 */
final class HostKeyBlobs {

	private HostKeyBlobs() {
	}

	/** @return the wire-format blob of {@code key}, or {@code null} if sshj cannot encode it */
	static byte[] encode(PublicKey key) {
		try {
			if (KeyType.fromKey(key) == KeyType.UNKNOWN) {
				return null;
			}
			return new Buffer.PlainBuffer().putPublicKey(key).getCompactData();
		} catch (RuntimeException e) {
			// e.g. a key class sshj's key type does not take
			return null;
		}
	}

	/** @return the algorithm name the blob starts with, or {@code null} if it is malformed */
	static String type(byte[] blob) {
		if (blob == null || blob.length < 4) {
			return null;
		}
		int length = ByteBuffer.wrap(blob).getInt();
		if (length <= 0 || length > blob.length - 4) {
			return null;
		}
		for (int i = 4; i < 4 + length; i++) {
			if (blob[i] <= ' ' || blob[i] > '~') {
				return null;
			}
		}
		return new String(blob, 4, length, StandardCharsets.US_ASCII);
	}

	/** @return the fingerprint as OpenSSH shows it: {@code SHA256:} and unpadded base64 */
	static String fingerprint(byte[] blob) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(blob); //$NON-NLS-1$
			return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e); // every JRE has SHA-256
		}
	}

	/** @return the blob in base64, as in a {@code known_hosts} line */
	static String base64(byte[] blob) {
		return Base64.getEncoder().encodeToString(blob);
	}
}
