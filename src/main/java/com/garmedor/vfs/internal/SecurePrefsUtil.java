package com.garmedor.vfs.internal;

import com.deltopia.util.logging.Logger;
import com.deltopia.util.logging.LoggerFactory;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.crypto.spec.PBEKeySpec;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.security.storage.SecurePreferencesContainer;
import org.eclipse.equinox.internal.security.storage.SecurePreferencesWrapper;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.provider.IProviderHints;

/**
 * This uses SecurePreferences backed by the Equinox security storage to store secrets.
 * The preferenceStore for Eclipse normally stores all its settings in plain text. This
 * class opens a secure storage file in the instance location, protected by a fixed
 * master password, and uses it to save and later recover the secrets.
 */
@SuppressWarnings("restriction")
public final class SecurePrefsUtil {
   
    private static final Logger LOG = LoggerFactory.getLogger(SecurePrefsUtil.class);
    private static final String NODE_NAME = "com.deltopia";
    
    /** 
     * NOTE: This is vulnerable because a malicious process can reverse engineer
     * the credential here. However, the secure storage will still
     * be encrypted to disk which is better than plain text.
     */
    private static final String MASTER_PASSWORD = "MasterPassword";
    private static final char[]  MASTER_PASSWORD_CHARS = MASTER_PASSWORD.toCharArray();    
    private static ISecurePreferences ROOT;
    private static volatile ISecurePreferences PREF_NODE;
    private static File SECURE_FILE = null;
    private static ConcurrentMap<String, String> secrets = new ConcurrentHashMap<>();
    
    static {
        try {
            final URL instanceLocationUrl = Platform.getInstanceLocation().getURL();
            // The file sits directly in the workspace folder, e.g. instance location /ws/ gives
            // /ws/secure_storage.
            final File secureFile = new File(instanceLocationUrl.getFile(),"secure_storage");
            SECURE_FILE = secureFile;
            final URL secureUrl = SECURE_FILE.toURL();
            if (LOG.isInfoEnabled()) {
                LOG.info("secure file location path: " + secureFile);
                LOG.info("secure file location: URL" + secureUrl);
            }
            final ISecurePreferences sprefs = SecurePreferencesFactory.open(secureUrl, null);
            // Relies on the internal Equinox wrapper type. If the cast or anything above throws,
            // ROOT and PREF_NODE stay null: get then returns defValue and put only logs.
            final SecurePreferencesContainer sprefsContainer = ((SecurePreferencesWrapper)sprefs).getContainer();
            // these settings make the storage get initialized without any warning/question dialogs upon writing.
            sprefsContainer.setOption(IProviderHints.DEFAULT_PASSWORD, new PBEKeySpec(MASTER_PASSWORD_CHARS));
            // Both options are set before the first node access or write, so storage is created
            // with the fixed password and no dialog.
            sprefsContainer.setOption(IProviderHints.PROMPT_USER, false);
            ROOT = sprefs;           
            PREF_NODE = sprefs.node(NODE_NAME);
        } catch (Throwable t) {
            LOG.error("Couldn't obtain 'com.deltopia' secure preference node", t);
        }
    }
    
    /**
     * Destroy all secrets within our node.
     */
    public static synchronized void clearAll(){
        try {
            if (ROOT != null) {
                // A removed node cannot be used again, so a fresh node is created before flushing.
                // PREF_NODE is volatile so get and put see the replacement.
                PREF_NODE.removeNode();
                PREF_NODE = ROOT.node(NODE_NAME); // better add this back to be able to store more secrets.
                ROOT.flush();
            } else if (SECURE_FILE != null) {
                // Storage never opened, so the only way to drop the secrets is to delete the file.
                SECURE_FILE.delete();
            }
            
        } catch (Throwable t) {
            LOG.error("Couldn't clear the secure preferences", t);
        } finally {
            // Runs even when clearing fails, so the next get rereads storage.
            secrets.clear();
        }
    }
    
    public static String get(String key, String defValue) {
        try {
            final String secret;
            if (secrets.containsKey(key)) {
                secret = secrets.get(key);
            } else {
                // ConcurrentHashMap rejects null values, so a missing key with a null defValue is
                // never cached and falls through to return defValue.
                secret = PREF_NODE.get(key, defValue);
                secrets.putIfAbsent(key, secret);
            }
            return secret;
        } catch (Throwable t) {
            LOG.error("Couldn't get secure preference using key=\"" + key, t);
        }
        return defValue;
    }
    
    public static void put(String key, String value){
        try {
            // The third argument asks for encryption. Storage is written before the cache, so the
            // cache only holds values the storage accepted.
            PREF_NODE.put(key, value, true);
            secrets.put(key, value);
        } catch (Throwable t) {
            LOG.error("Couldn't put secure preference using key=\"" + key, t);
        }
    }
}
