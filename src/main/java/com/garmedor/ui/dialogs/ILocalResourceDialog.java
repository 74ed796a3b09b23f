package com.garmedor.ui.dialogs;

import com.deltopia.io.TextEncoding;
import com.deltopia.io.UriInfoKey;

import java.util.Locale;

/**
 * A resource dialog in the manner of a file dialog: filters, a start folder, the text encoding and
 * line ending of the chosen file, and properties that go into the chosen resource's {@code UriInfo}.
 */
public interface ILocalResourceDialog extends IResourceDialog {

    String[] getFilterExtensions();

    void setFilterExtensions(String[] extensions);

    String[] getFilterNames();

    void setFilterNames(String[] names);

    String getFilterPath();

    void setFilterPath(String path);

    Object getProperty(UriInfoKey key);

    void setProperty(UriInfoKey key, Object value);

    void removeProperty(UriInfoKey key);

    /** Preselects the encoding the file is read or written with. */
    void setSelectedEncoding(TextEncoding encoding);

    /** Preselects auto-detection of the encoding with the locale as hint. */
    void setSelectedLocale(Locale locale);

    /** Preselects the line delimiter; "" for automatic. */
    void setSelectedLineEnding(String lineDelimiter);

    /** Whether the line ending can be chosen. */
    void setShowLineEnding(boolean show);
}
