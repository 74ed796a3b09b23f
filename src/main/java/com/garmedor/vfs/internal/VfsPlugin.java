package com.garmedor.vfs.internal;

import com.deltopia.util.logging.LogUtil;

import java.security.Security;

import net.i2p.crypto.eddsa.EdDSASecurityProvider;

import org.apache.commons.logging.LogFactory;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class VfsPlugin extends AbstractUIPlugin {

    private static VfsPlugin plugin;
    
    /**
     * @return Singleton instance, the instantiated activator.
     */
    public static VfsPlugin getDefault() {
        return plugin;
    }
    
    public static String getPluginId() {
        return getDefault().getId();
    }
    
    /**
     * Constructor publicly used by OSGi
     */
    public VfsPlugin(){
        super();
        // Set at construction so getDefault works before start. After stop it is null and
        // getPluginId throws.
        plugin = this;
    }
    
    public String getId() {
        return getBundle().getSymbolicName();
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Runs first, so the SSHJ level properties exist before later setup creates loggers.
        SshjLogging.configureSshjLogging();
        // Added only when no provider named EdDSA is present, so an existing one is kept.
        if (Security.getProvider("EdDSA") == null) {
            Security.addProvider(new EdDSASecurityProvider());
        }
        // initialize the commons-logging logger used by vfs2, then set up logging
        LogFactory.getLog("org.apache.commons.vfs2");
        LogUtil.setupLogging();
        JSchLogger.setupLogger();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        plugin = null;
    }   
}
