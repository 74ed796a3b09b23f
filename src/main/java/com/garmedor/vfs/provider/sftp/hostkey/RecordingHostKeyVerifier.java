package com.garmedor.vfs.provider.sftp.hostkey;

import java.security.PublicKey;
import java.util.List;

import net.schmizz.sshj.transport.verification.HostKeyVerifier;

/**
 * A {@link HostKeyVerifier} that accepts only keys the store already knows, and records the
 * key it refused so the caller can decide about it afterwards.
 */
public final class RecordingHostKeyVerifier implements HostKeyVerifier {

	private final KnownHostsStore store;

	/** What the last refused connection offered. */
	private volatile PresentedHostKey refused;

	public RecordingHostKeyVerifier(KnownHostsStore store) {
		this.store = store;
	}

	@Override
	public boolean verify(String hostname, int port, PublicKey key) {
		PresentedHostKey presented = store.present(hostname, port, key);
		// Every other status is refused here without a prompt or a write.
		if (presented.status() == HostKeyStatus.KNOWN) {
			return true;
		}
		// Not cleared when a later key is accepted, so refused() can still return an earlier
		// refusal.
		refused = presented;
		return false;
	}

	@Override
	public List<String> findExistingAlgorithms(String hostname, int port) {
		return store.knownKeyTypes(hostname, port);
	}

	/** @return the key the last connection was refused for, or {@code null} */
	public PresentedHostKey refused() {
		return refused;
	}
}
