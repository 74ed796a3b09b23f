package com.garmedor.docreader.internal;

import com.garmedor.interfaces.IPdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Apache PDFBox implementation of {@link IPdfDocument}.
 *
 * <p>Threading: every public method is {@code synchronized} around the shared document, so one
 * document can be queried from many threads, serially.
 */
final class PdfBoxDocument implements IPdfDocument
{
	private static final float POINTS_PER_INCH = 72f;

	/** Cap on pixels rendered per page. */
	static final long MAX_PIXELS = 25_000_000L;

	private final PDDocument document;
	private final PDFRenderer renderer;
	private boolean closed;

	PdfBoxDocument( PDDocument document )
	{
		this.document = document;
		this.renderer = new PDFRenderer( document );
	}

	@Override
	public synchronized int pageCount()
	{
		// A closed document reports no pages instead of failing.
		return closed ? 0 : document.getNumberOfPages();
	}

	@Override
	public synchronized BufferedImage renderPage( int pageIndex, float dpi ) throws IOException
	{
		if( closed ) throw new IOException( "PDF document is closed" );
		int pages = document.getNumberOfPages();
		if( pageIndex < 0 || pageIndex >= pages )
			throw new IOException( "Page " + pageIndex + " is out of range [0, " + pages + ")" );
		// Written as a negation so that NaN is rejected too.
		if( !( dpi > 0f ) ) throw new IllegalArgumentException( "dpi must be positive: " + dpi );

		PDPage page = document.getPage( pageIndex );
		// Example: an A4 crop box of 595 × 842 points at 600 dpi comes to about 34.8 million
		// pixels, so the page renders at about 508.6 dpi.
		dpi = effectiveDpi( page.getCropBox(), dpi );
		return renderer.renderImageWithDPI( pageIndex, dpi, ImageType.RGB );
	}

	/**
	 * The asked DPI reduced so the page renders at most {@link #MAX_PIXELS} – the uniform scale covers both axes.
	 *
	 * @param cropBox the page geometry in PDF points, rendering covers the crop box only.
	 * @param dpi the asked dpi.
	 * @return the asked dpi, or the reduced one if it'd render over {@link #MAX_PIXELS}.
	 */
	static float effectiveDpi( PDRectangle cropBox, float dpi )
	{
		// Each axis is computed in float, and only the product is taken as a double. A zero-area
		// crop box gives 0 pixels and keeps the asked dpi.
		double pixels = (double) ( cropBox.getWidth() * dpi / POINTS_PER_INCH ) * ( cropBox.getHeight() * dpi / POINTS_PER_INCH );
		return pixels <= MAX_PIXELS ? dpi : (float) ( dpi * Math.sqrt( MAX_PIXELS / pixels ) );
	}

	@Override
	public synchronized void close() throws IOException
	{
		// Closing twice closes the document only once.
		if( !closed )
		{
			closed = true;
			document.close();
		}
	}
}
