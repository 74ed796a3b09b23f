package com.garmedor.vfs.provider.sftp.hostkey;

import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Trusts the keys in the read-only user {@code known_hosts} files and in its own file, and
 * writes only to its own file.
 *
 * <p>Accepted keys are written to the own file, which is rewritten as a whole through a
 * temporary file. Both kinds of file are read at every check.
 *
 * <h2>Threading</h2>
 *
 * <ul>
 *   <li>{@link #decide} is serialised on one lock and re-reads the status under it, so
 *       concurrent connections to the same host lead to a single prompt.</li>
 *   <li>{@link #status} never prompts and never writes; {@link #decide} is the only method
 *       that prompts.</li>
 *   <li>The prompter runs on the calling thread.</li>
 * </ul>
 */
public final class KnownHostsStore {

	/** The outcome of {@link #decide}. */
	public enum Trust {
		/** The key is known, or the user accepted it. */
		TRUSTED,
		/** The user refused the key, or there was no one to ask. */
		REFUSED,
		/** The key is marked {@code @revoked}; a prompt cannot overrule that. */
		REVOKED,
		/** The key type cannot be checked. */
		UNSUPPORTED
	}

	/**
	 * How long a refusal is remembered, so repeated attempts with the same key fail fast
	 * instead of asking the same question again.
	 */
	static final long REFUSAL_MEMORY_MS = 30_000L;

	/** The comment written at the top of the own file. */
	static final String HEADER = "# SFTP host keys you accepted in GarmeDor, in OpenSSH known_hosts format.\n"
			+ "# GarmeDor also trusts the keys in ~/.ssh/known_hosts, which it never changes.\n"
			+ "# Delete a line to be asked about that server again. GarmeDor rewrites this file.";

	/** Whether ECDSA host keys can be used, judged by the presence of a BouncyCastle class. */
	static final boolean ECDSA_USABLE = isClassVisible("org.bouncycastle.jce.spec.ECNamedCurveSpec");

	private static final Logger LOG = LoggerFactory.getLogger(KnownHostsStore.class);

	private final List<File> userFiles;
	private final File ownFile;
	private final LongSupplier clock;

	private final Object decisionLock = new Object();
	private final Object ownFileLock = new Object();

	/**
	 * Keys accepted in this session, as {@code known_hosts} lines, so an accepted key stays
	 * trusted even when the own file could not be written. A revoked entry in a file still wins.
	 */
	private final Set<String> sessionKeys = ConcurrentHashMap.newKeySet();

	/** Host entry plus fingerprint, to the time the key was refused. */
	private final Map<String, Long> refusals = new ConcurrentHashMap<>();

	/** Files already reported unreadable, so skipping one is logged once. */
	private final Set<File> unreadable = ConcurrentHashMap.newKeySet();

	/**
	 * @param userFiles {@code known_hosts} files that are only ever read
	 * @param ownFile  the file this store may write, or {@code null}; accepted keys are then
	 *                  trusted for the session alone
	 */
	public KnownHostsStore(List<File> userFiles, File ownFile) {
		this(userFiles, ownFile, System::currentTimeMillis);
	}

	/** As above, but with the clock for the refusal period injected. */
	KnownHostsStore(List<File> userFiles, File ownFile, LongSupplier clock) {
		// Copied, so later changes to the caller's list do not change which files are read.
		this.userFiles = Collections.unmodifiableList(new ArrayList<>(userFiles));
		this.ownFile = ownFile;
		this.clock = clock;
	}

	/**
	 * @return the file this store writes, or {@code null} if accepted keys are kept for the
	 *          session only
	 */
	public File ownFile() {
		return ownFile;
	}

	/** Describes a key {@code port} of {@code host} offers. */
	public PresentedHostKey present(String host, int port, PublicKey key) {
		byte[] blob = HostKeyBlobs.encode(key);
		// The empty blob stands for a key that cannot be encoded; nothing can match or store it.
		if (blob == null) {
			// The key cannot be encoded, so it can be neither checked nor written down.
			return new PresentedHostKey(host, port, key.getAlgorithm(), new byte[0],
					HostKeyStatus.UNSUPPORTED);
		}
		return present(host, port, blob);
	}

	/** Describes a wire-format {@code blob}. */
	public PresentedHostKey present(String host, int port, byte[] blob) {
		String type = HostKeyBlobs.type(blob);
		if (type == null) {
			return new PresentedHostKey(host, port, "?", blob, HostKeyStatus.UNSUPPORTED);
		}
		PresentedHostKey key = new PresentedHostKey(host, port, type, blob, HostKeyStatus.UNKNOWN);
		return key.withStatus(status(key));
	}

	/** Decides without prompting and without writing. */
	HostKeyStatus status(String host, int port, PublicKey key) {
		return present(host, port, key).status();
	}

	HostKeyStatus status(PresentedHostKey key) {
		// Keys that cannot be encoded or typed stop here, before any file is read.
		if (key.status() == HostKeyStatus.UNSUPPORTED) {
			return HostKeyStatus.UNSUPPORTED;
		}
		String hostEntry = key.hostEntry();
		String type = key.keyType();
		byte[] blob = key.blob();
		// Loaded once, so both passes below judge the same state of the files.
		List<KnownHostsFile.Entry> entries = load();

		// Revocation is checked before the session keys, so a revoked file entry beats a key
		// accepted this session.
		for (KnownHostsFile.Entry entry : entries) {
			if (entry.isRevoked() && entry.hasKey(type, blob) && entry.matches(hostEntry)) {
				return HostKeyStatus.REVOKED;
			}
		}
		if (sessionKeys.contains(key.knownHostsLine())) {
			return HostKeyStatus.KNOWN;
		}
		boolean changed = false;
		for (KnownHostsFile.Entry entry : entries) {
			// Marked lines (any @ marker) never make a key known or changed. A key of another type
			// for the same host is not a change either.
			if (entry.marker != null || !entry.type.equals(type) || !entry.matches(hostEntry)) {
				continue;
			}
			if (entry.hasKey(type, blob)) {
				return HostKeyStatus.KNOWN;
			}
			// Keep looking: another line for this host and type may hold the presented key.
			changed = true;
		}
		return changed ? HostKeyStatus.CHANGED : HostKeyStatus.UNKNOWN;
	}

	/**
	 * The usable key types known for a host, from the files and from this session.
	 *
	 * @return type names, in the order they were found
	 */
	public List<String> knownKeyTypes(String host, int port) {
		String hostEntry = PresentedHostKey.hostEntry(PresentedHostKey.normalizeHost(host), port);
		Set<String> types = new LinkedHashSet<>();
		for (KnownHostsFile.Entry entry : load()) {
			if (entry.marker == null && isUsable(entry.type) && entry.matches(hostEntry)) {
				types.add(entry.type);
			}
		}
		String prefix = hostEntry + " ";
		for (String line : sessionKeys) {
			if (line.startsWith(prefix)) {
				// Session lines are "hostEntry type base64". For example, "[h]:2222 ssh-ed25519
				// AAAA" gives "ssh-ed25519".
				types.add(line.substring(prefix.length(), line.indexOf(' ', prefix.length())));
			}
		}
		return new ArrayList<>(types);
	}

	/** @param type an algorithm name, as {@link #knownKeyTypes} returns one */
	static boolean isUsable(String type) {
		if (!ECDSA_USABLE && type.startsWith("ecdsa-sha2-nistp")) {
			return false;
		}
		return true;
	}

	/**
	 * Decides for a client connecting now, prompting the user when the key is not known.
	 *
	 * <p>The status is re-read under the lock, because another caller may have decided about
	 * the same key in the meantime.
	 *
	 * @param prompter may be {@code null} when there is no one to ask, in which case anything
	 *                  not already trusted is refused
	 * @return why the key was not trusted, or {@link Trust#TRUSTED} when it was
	 */
	public Trust decide(PresentedHostKey presented, HostKeyPrompter prompter) {
		synchronized (decisionLock) {
			// Re-read under the lock, so a key another caller just accepted or refused is not
			// asked about twice.
			HostKeyStatus now = status(presented);
			switch (now) {
				case KNOWN:
					return Trust.TRUSTED;
				case REVOKED:
					LOG.warn("[sftp] host key is revoked: "
							+ presented.withStatus(now)); //$NON-NLS-1$
					return Trust.REVOKED;
				case UNSUPPORTED:
					LOG.warn("[sftp] host key type cannot be checked: " //$NON-NLS-1$
							+ presented.host() + " " + presented.keyType()); //$NON-NLS-1$
					return Trust.UNSUPPORTED;
				default:
					break;
			}
			PresentedHostKey current = presented.withStatus(now);
			// Keyed by fingerprint, so a different key from the same host is asked about again at
			// once.
			String refusalKey = current.hostEntry() + " " + current.fingerprint(); //$NON-NLS-1$
			Long refusedAt = refusals.get(refusalKey);
			// For example, a refusal at 1000 ms still holds at 30999 ms. At 31000 ms the user is
			// asked again.
			if (refusedAt != null && clock.getAsLong() - refusedAt < REFUSAL_MEMORY_MS) {
				return Trust.REFUSED;
			}
			boolean accepted = false;
			if (prompter != null) {
				try {
					accepted = prompter.confirm(current);
				} catch (RuntimeException e) {
					// A failed prompter counts as a refusal.
					LOG.warn("[sftp] host key prompt failed for " //$NON-NLS-1$
							+ current, e);
				}
			}
			if (!accepted) {
				LOG.info("[sftp] host key refused: " + current); //$NON-NLS-1$
				refusals.put(refusalKey, clock.getAsLong());
				return Trust.REFUSED;
			}
			// A stale refusal must not outlive the acceptance.
			refusals.remove(refusalKey);
			remember(current);
			LOG.info("[sftp] host key accepted: " + current); //$NON-NLS-1$
			return Trust.TRUSTED;
		}
	}

	/**
	 * Accepts the key for the rest of the session, and best-effort persists it.
	 *
	 * <p>Never throws: a failed save is logged, and the key stays trusted for the session.
	 */
	void remember(PresentedHostKey key) {
		// Added before writing, so the key is trusted even if the save below fails.
		sessionKeys.add(key.knownHostsLine());
		if (ownFile == null) {
			return;
		}
		try {
			// remember can also be called outside decide, so the read-modify-write of the own file
			// needs its own lock.
			synchronized (ownFileLock) {
				writeOwnFile(key);
			}
		} catch (IOException e) {
			LOG.warn("[sftp] could not save the accepted host key to " //$NON-NLS-1$
					+ ownFile
					+ "; it is trusted until GarmeDor quits", e); //$NON-NLS-1$
		}
	}

	private void writeOwnFile(PresentedHostKey key) throws IOException {
		List<String> lines = new ArrayList<>();
		// Existing comment lines are dropped below, so the header appears exactly once.
		lines.add(HEADER);
		if (ownFile.isFile()) {
			for (String line : Files.readAllLines(ownFile.toPath(), StandardCharsets.UTF_8)) {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("#")) {
					continue;
				}
				// Replace whatever was here for this host and algorithm.
				String[] fields = trimmed.split("\\s+");
				// Only an exact host field matches. A line that lists several hosts or is hashed
				// is kept as it is.
				if (fields.length >= 3
						&& fields[0].equals(key.hostEntry())
						&& fields[1].equals(key.keyType())) {
					continue;
				}
				lines.add(trimmed);
			}
		}
		lines.add(key.knownHostsLine());

		Path target = ownFile.toPath();
		// toAbsolutePath first: a relative path may have no parent.
		Path dir = target.toAbsolutePath().getParent();
		Files.createDirectories(dir);
		// The temporary file is in the target's directory, so the move stays on one file system
		// and can be atomic.
		Path tmp = Files.createTempFile(dir, ownFile.getName(), ".tmp");
		try {
			Files.write(tmp, lines, StandardCharsets.UTF_8);
			try {
				// Set before the move, so the file never sits under the target name with wider
				// permissions.
				Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
			} catch (UnsupportedOperationException ignored) {
				// Not a POSIX file system: the permissions are left as they are.
			}
			try {
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				// Not atomic: a reader may briefly miss the file or see a partial one.
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move this finds nothing; it only removes the temporary file after
			// a failure.
			Files.deleteIfExists(tmp);
		}
	}

	private List<KnownHostsFile.Entry> load() {
		// The own file is read last, so its key types follow those of the user files in
		// knownKeyTypes.
		List<File> files = new ArrayList<>(userFiles);
		if (ownFile != null) {
			files.add(ownFile);
		}
		List<KnownHostsFile.Entry> entries = new ArrayList<>();
		for (File file : files) {
			try {
				entries.addAll(KnownHostsFile.read(file));
			} catch (IOException | RuntimeException e) {
				// Skip an unreadable file and use the rest, logging it once per file.
				if (unreadable.add(file)) {
					LOG.info("[sftp] known_hosts not readable, skipped: " //$NON-NLS-1$
							+ file + " (" + e + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return entries;
	}

	private static boolean isClassVisible(String name) {
		try {
			// initialize=false: only whether the class exists matters.
			Class.forName(name, false, KnownHostsStore.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}
}
