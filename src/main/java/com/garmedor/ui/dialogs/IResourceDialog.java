package com.garmedor.ui.dialogs;

import com.garmedor.UriInfo;

/**
 * A dialog that lets the user choose a resource (file or folder) to open or save.
 */
public interface IResourceDialog {

    /**
     * Opens the dialog and waits until it is closed.
     *
     * @return the chosen resource, or null if the dialog was cancelled
     */
    UriInfo show();
}
