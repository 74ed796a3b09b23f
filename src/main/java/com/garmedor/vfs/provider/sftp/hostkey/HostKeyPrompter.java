package com.garmedor.vfs.provider.sftp.hostkey;

/**
 * Asks whether to trust a host key that is not known, or that replaced the known one.
 */
public interface HostKeyPrompter {

	/**
	 * @param key the key, with its {@link PresentedHostKey#status() status} (UNKNOWN or CHANGED)
	 * @return {@code true} to trust the key and remember it
	 */
	boolean confirm(PresentedHostKey key);
}
