package com.garmedor.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo choosing the line ending (line delimiter) of a text: Windows, Unix or classic Mac, or
 * automatic (the one the text has).
 */
public class LineEndingChooser extends Combo {

    /** Preference holding the label of the last choice of a remembering chooser. */
    public static final String PREF_LAST_CHOICE = LineEndingChooser.class.getName() + ".lastChoice"; //$NON-NLS-1$

    /** Per item: the delimiter, "" for automatic. */
    private final List<String> delimiters = new ArrayList<>();

    /**
     * @param style combo style, e.g. SWT.DROP_DOWN | SWT.READ_ONLY
     * @param remember true to store each choice in the preferences; the stored choice is
     *            preselected by every chooser
     * @param offerAuto true to offer "automatic" (keep the line endings the text has)
     */
    public LineEndingChooser(Composite parent, int style, boolean remember, boolean offerAuto, IPreferenceStore prefs) {
        super(parent, style);
        if (offerAuto) {
            offer("", UIMsg.LineEndingChooser_auto); //$NON-NLS-1$
        }
        offer("\r\n", UIMsg.LineEndingChooser_windows); //$NON-NLS-1$
        offer("\n", UIMsg.LineEndingChooser_unix); //$NON-NLS-1$
        offer("\r", UIMsg.LineEndingChooser_mac); //$NON-NLS-1$
        int stored = prefs != null ? indexOf(prefs.getString(PREF_LAST_CHOICE)) : -1;
        select(Math.max(stored, 0));
        if (remember && prefs != null) {
            addListener(SWT.Selection, e -> prefs.setValue(PREF_LAST_CHOICE, getText()));
        }
    }

    private void offer(String delimiter, String label) {
        delimiters.add(delimiter);
        add(label);
    }

    /**
     * @return the chosen delimiter ("\r\n", "\n" or "\r"), "" for automatic
     */
    public String getSelectedLineEnding() {
        int index = getSelectionIndex();
        return index >= 0 ? delimiters.get(index) : ""; //$NON-NLS-1$
    }

    /**
     * Chooses the delimiter; one that is not offered leaves the choice as it is.
     */
    public void setSelectedDelimiter(String delimiter) {
        int index = delimiters.indexOf(delimiter);
        if (index >= 0) {
            select(index);
        }
    }

    @Override
    protected void checkSubclass() {
        // The chooser only fills and reads the combo.
    }
}
