package com.garmedor.vfs.provider.sftp.hostkey;

import com.deltopia.util.Const;
import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;
import com.garmedor.vfs.internal.VfsPlugin;
import com.garmedor.vfs.internal.ui.dialogs.SwtHostKeyPrompter;

import java.io.File;
import java.util.Collections;

/**
 * The host key store and prompter the SFTP connections share.
 */
public final class HostKeys {

	/** The name of the store's own file in the plug-in's state area. */
	static final String OWN_FILE_NAME = "known_hosts"; //$NON-NLS-1$

	private static final Logger LOG = LoggerFactory.getLogger(HostKeys.class);

	private static KnownHostsStore store;

	private HostKeys() {
	}

	/**
	 * @return the one store: {@code ~/.ssh/known_hosts}, read only, plus the plug-in's own
	 *          file, which holds the keys accepted here
	 */
	public static synchronized KnownHostsStore store() {
		if (store == null) {
			File userFile = new File(new File(Const.USER_HOME, ".ssh"), "known_hosts"); //$NON-NLS-1$ //$NON-NLS-2$
			store = new KnownHostsStore(Collections.singletonList(userFile), ownFile());
		}
		return store;
	}

	/** @return the prompter that asks in the UI */
	public static HostKeyPrompter prompter() {
		return new SwtHostKeyPrompter();
	}

	/** @return the own file in the plug-in state area, or {@code null} when there is none */
	private static File ownFile() {
		VfsPlugin plugin = VfsPlugin.getDefault();
		try {
			if (plugin != null) {
				return plugin.getStateLocation().append(OWN_FILE_NAME).toFile();
			}
		} catch (RuntimeException e) {
			// No instance area (e.g. -data @none): keep accepted keys for the session.
			LOG.warn("[sftp] no state location for accepted host keys", e); //$NON-NLS-1$
		}
		LOG.warn("[sftp] accepted host keys are kept for this session only"); //$NON-NLS-1$
		return null;
	}
}
