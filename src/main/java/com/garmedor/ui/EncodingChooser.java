package com.garmedor.ui;

import com.deltopia.io.TextEncoding;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo choosing how text is decoded: a charset (with or without byte order mark), or, when
 * opening, auto-detection with a locale as the hint for the language of the text.
 */
public class EncodingChooser extends Combo {

    /** Preference holding the label of the last choice of a remembering chooser. */
    public static final String PREF_LAST_CHOICE = EncodingChooser.class.getName() + ".lastChoice"; //$NON-NLS-1$

    private static final String[] COMMON_CHARSETS = { "UTF-8", "UTF-16LE", "UTF-16BE", "ISO-8859-1", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            "windows-1252", "US-ASCII" }; //$NON-NLS-1$ //$NON-NLS-2$

    /** Per item: a {@link TextEncoding}, or the {@link Locale} that hints auto-detection. */
    private final List<Object> entries = new ArrayList<>();

    /**
     * @param style combo style, e.g. SWT.DROP_DOWN | SWT.READ_ONLY
     * @param remember true to store each choice in the preferences; the stored choice is
     *            preselected by every chooser
     * @param autoDetect true to offer auto-detection (opening a file), false for charsets only
     */
    public EncodingChooser(Composite parent, int style, boolean remember, boolean autoDetect, IPreferenceStore prefs) {
        super(parent, style);
        if (autoDetect) {
            offer(Locale.getDefault());
        }
        offer(new TextEncoding(Charset.defaultCharset().name(), false));
        for (String name : COMMON_CHARSETS) {
            if (Charset.isSupported(name)) {
                offer(new TextEncoding(Charset.forName(name).name(), false));
                if (name.startsWith("UTF")) { //$NON-NLS-1$
                    offer(new TextEncoding(Charset.forName(name).name(), true));
                }
            }
        }
        int stored = prefs != null ? indexOf(prefs.getString(PREF_LAST_CHOICE)) : -1;
        select(Math.max(stored, 0));
        if (remember && prefs != null) {
            addListener(SWT.Selection, e -> prefs.setValue(PREF_LAST_CHOICE, getText()));
        }
    }

    /** Offers the entry unless it is offered already; returns its index. */
    private int offer(Object entry) {
        int index = entries.indexOf(entry);
        if (index == -1) {
            entries.add(entry);
            add(label(entry));
            index = entries.size() - 1;
        }
        return index;
    }

    private static String label(Object entry) {
        if (entry instanceof Locale) {
            return NLS.bind(UIMsg.EncodingChooser_autoDetect, ((Locale) entry).getDisplayName());
        }
        TextEncoding encoding = (TextEncoding) entry;
        return encoding.bom() ? NLS.bind(UIMsg.EncodingChooser_withBom, encoding.charset()) : encoding.charset();
    }

    private Object selected() {
        int index = getSelectionIndex();
        return index >= 0 ? entries.get(index) : null;
    }

    /**
     * @return true if a charset is chosen, false if auto-detection is
     */
    public boolean isCharsetSelected() {
        return selected() instanceof TextEncoding;
    }

    /**
     * @param orDefault true to answer the platform's default charset when auto-detection is chosen
     * @return the chosen encoding; null if auto-detection is chosen and orDefault is false
     */
    public TextEncoding getSelectedEncoding(boolean orDefault) {
        Object selected = selected();
        if (selected instanceof TextEncoding) {
            return (TextEncoding) selected;
        }
        return orDefault ? new TextEncoding(Charset.defaultCharset().name(), false) : null;
    }

    /**
     * @return the locale hinting auto-detection, null if a charset is chosen
     */
    public Locale getSelectedLocale() {
        Object selected = selected();
        return selected instanceof Locale ? (Locale) selected : null;
    }

    /** Chooses auto-detection with the locale as hint; added if not offered yet. */
    public void setSelectedLocale(Locale locale) {
        select(offer(locale));
    }

    /** Chooses the encoding; added if not offered yet. */
    public void setSelectedEncoding(TextEncoding encoding) {
        select(offer(encoding));
    }

    @Override
    protected void checkSubclass() {
        // The chooser only fills and reads the combo.
    }
}
