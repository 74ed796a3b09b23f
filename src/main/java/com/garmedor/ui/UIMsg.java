/*
 * Gives the shared UI its texts: NLS fills each public static String field from the properties key
 * of the same name when the class is initialized.
 */
package com.garmedor.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized texts of the shared UI ({@code UIMsg.properties}).
 */
public class UIMsg extends NLS {

    private static final String BUNDLE_NAME = UIMsg.class.getName();

    public static String FileDlg_encoding;
    public static String FileDlg_lineEnding;

    /**
     * Bound with the display name of the hinting locale as its one argument.
     */
    public static String EncodingChooser_autoDetect;
    public static String EncodingChooser_withBom;

    public static String LineEndingChooser_auto;
    public static String LineEndingChooser_windows;
    public static String LineEndingChooser_unix;
    public static String LineEndingChooser_mac;

    static {
        NLS.initializeMessages(BUNDLE_NAME, UIMsg.class);
    }

    private UIMsg() {
    }
}
