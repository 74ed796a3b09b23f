package com.garmedor.vfs.internal;

/**
 * Class initialization calls VfsPlugin.getPluginId(), so the activator must already exist, or
 * initialization fails with a NullPointerException.
 */
public final class VfsContextId {

    /**
     * Id prefix for all of this plugin's context helpID's
     */
    public static final String _PREFIX = VfsPlugin.getPluginId() + ".";    
    
    /**
     * Remote Resource Dialog
     */
    public static final String REMOTE_RESOURCE_DIALOG = _PREFIX + "remote_resource_dialog_context";  
    
    private VfsContextId() {}
}
