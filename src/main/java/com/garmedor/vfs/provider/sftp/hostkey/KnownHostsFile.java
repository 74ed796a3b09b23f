package com.garmedor.vfs.provider.sftp.hostkey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads OpenSSH {@code known_hosts} files: {@code [@marker] hosts type base64 [comment]}, where
 * hosts is a comma list of names, {@code [host]:port} and {@code *}/{@code ?} patterns, each
 * maybe negated with {@code !}, or a single hashed name {@code |1|salt|hash}.
 */
final class KnownHostsFile {

	static final String REVOKED = "@revoked"; //$NON-NLS-1$
	static final String CERT_AUTHORITY = "@cert-authority"; //$NON-NLS-1$
	private static final String HASH_MAGIC = "|1|"; //$NON-NLS-1$

	private KnownHostsFile() {
	}

	/** One key line. */
	static final class Entry {
		/** {@link #REVOKED}, {@link #CERT_AUTHORITY} or {@code null}. */
		final String marker;
		/** The algorithm name, e.g. {@code ssh-ed25519}. */
		final String type;
		private final String hosts;
		private final byte[] blob;

		Entry(String marker, String hosts, String type, byte[] blob) {
			this.marker = marker;
			this.hosts = hosts;
			this.type = type;
			this.blob = blob;
		}

		boolean isRevoked() {
			return REVOKED.equals(marker);
		}

		boolean hasKey(String keyType, byte[] keyBlob) {
			return type.equals(keyType) && MessageDigest.isEqual(blob, keyBlob);
		}

		/** @param hostEntry {@code host} or {@code [host]:port}, as {@link PresentedHostKey#hostEntry()} */
		boolean matches(String hostEntry) {
			String host = hostEntry.toLowerCase(Locale.ROOT);
			if (hosts.startsWith(HASH_MAGIC)) {
				return matchesHashed(host);
			}
			boolean positive = false;
			for (String pattern : hosts.split(",")) { //$NON-NLS-1$
				boolean negated = pattern.startsWith("!"); //$NON-NLS-1$
				if (negated) {
					pattern = pattern.substring(1);
				}
				if (glob(pattern.toLowerCase(Locale.ROOT), 0, host, 0)) {
					if (negated) {
						return false; // a negated match rules the line out
					}
					positive = true;
				}
			}
			return positive;
		}

		private boolean matchesHashed(String host) {
			String[] parts = hosts.substring(HASH_MAGIC.length()).split("\\|"); //$NON-NLS-1$
			if (parts.length != 2) {
				return false;
			}
			try {
				byte[] salt = Base64.getDecoder().decode(parts[0]);
				byte[] hash = Base64.getDecoder().decode(parts[1]);
				Mac mac = Mac.getInstance("HmacSHA1"); //$NON-NLS-1$
				mac.init(new SecretKeySpec(salt, "HmacSHA1")); //$NON-NLS-1$
				return MessageDigest.isEqual(hash, mac.doFinal(host.getBytes(StandardCharsets.UTF_8)));
			} catch (IllegalArgumentException | GeneralSecurityException e) {
				return false; // malformed salt or hash
			}
		}
	}

	/**
	 * @return the key lines of {@code file}; none if it does not exist. Comments, blank lines,
	 *          lines with an unknown marker and keys that are not base64 are skipped.
	 */
	static List<Entry> read(File file) throws IOException {
		if (!file.exists()) {
			return Collections.emptyList();
		}
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		List<Entry> entries = new ArrayList<>();
		for (String line : text.split("\\R")) { //$NON-NLS-1$
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) { //$NON-NLS-1$
				continue;
			}
			List<String> fields = new ArrayList<>(Arrays.asList(trimmed.split("\\s+"))); //$NON-NLS-1$
			String marker = null;
			if (fields.get(0).startsWith("@")) { //$NON-NLS-1$
				marker = fields.remove(0);
				if (!REVOKED.equals(marker) && !CERT_AUTHORITY.equals(marker)) {
					continue;
				}
			}
			if (fields.size() < 3) {
				continue;
			}
			try {
				entries.add(new Entry(marker, fields.get(0), fields.get(1),
						Base64.getDecoder().decode(fields.get(2))));
			} catch (IllegalArgumentException e) {
				// not a key of this format (e.g. an SSH-1 "bits exponent modulus" line)
			}
		}
		return entries;
	}

	/** OpenSSH's wildcard match: {@code *} any run of characters, {@code ?} any one. */
	private static boolean glob(String pattern, int p, String text, int t) {
		while (p < pattern.length()) {
			char c = pattern.charAt(p);
			if (c == '*') {
				for (int i = t; i <= text.length(); i++) {
					if (glob(pattern, p + 1, text, i)) {
						return true;
					}
				}
				return false;
			}
			if (t >= text.length() || (c != '?' && c != text.charAt(t))) {
				return false;
			}
			p++;
			t++;
		}
		return t == text.length();
	}
}
