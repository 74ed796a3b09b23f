package com.garmedor.ui;

/**
 * An alert shown in a dialog's alert line.
 */
public interface IAlert {

    /**
     * @return the text the alert shows
     */
    String getText();
}
