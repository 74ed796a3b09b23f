package com.garmedor.interfaces;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;

/**
 * An open PDF document whose pages can be rendered.
 */
public interface IPdfDocument extends Closeable {

    /** The number of pages, 0 once closed. */
    int pageCount();

    /**
     * Renders a page as an RGB image.
     *
     * @param pageIndex the page, 0-based
     * @param dpi       the resolution; may be lowered for very large pages
     */
    BufferedImage renderPage(int pageIndex, float dpi) throws IOException;

    @Override
    void close() throws IOException;
}
