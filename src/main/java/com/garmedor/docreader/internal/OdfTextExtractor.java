package com.garmedor.docreader.internal;

import com.garmedor.interfaces.TextExtractionException;
import com.garmedor.interfaces.TextExtractionException.Reason;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Locates {@code content.xml} inside an OpenDocument or StarOffice package and collects its
 * text nodes with SAX, without DOM.
 *
 * <p>The parser reads the zip stream only up to the end of the {@code content.xml} entry.
 * {@link #isOdf} only inspects the header and data of the leading {@code mimetype} entry.
 *
 * <p>{@code text:p} and {@code text:h} are paragraphs, the paragraphs of a table cell are
 * space-joined. {@code text:tracked-changes} holds deleted text and is skipped.
 *
 * <p>The collected text is bounded by {@link #MAX_TEXT_LENGTH}, counted in UTF-16 units; exceeding it
 * is reported as a {@link com.garmedor.interfaces.TextExtractionException TextExtractionException}
 * with reason {@code TOO_LARGE}.
 */
final class OdfTextExtractor
{
	/**
	 * Extends SAXException so the handler callbacks can throw it through the parser. extract
	 * catches it before the generic SAXException and reports it as TOO_LARGE.
	 */
	private static final class LimitExceededException extends SAXException
	{
		private static final long	serialVersionUID	= 1L;

		LimitExceededException( String message )
		{
			super( message );
		}
	}

	/**
	 * Collects top-level paragraphs into out. Tables are tracked so that cells come out
	 * tab-separated and rows end with a newline.
	 */
	private static final class ContentHandler extends DefaultHandler
	{
		private static final class Table
		{
			/** Number of cells started in the current row. */
			int		cellIndex		= 0;
			/** Tabs not written out yet. */
			int		pendingTabs		= 0;
			/** Whether any paragraph of the current cell produced text. */
			boolean	cellHasContent	= false;
			/** Whether any paragraph of the current row produced text. */
			boolean	rowHasContent	= false;
			/** Whether a cell of this table is open. */
			boolean	inCell			= false;
			/** The {@code number-rows-repeated} of the current row. */
			int		rowRepeat		= 1;
			/** The {@code number-columns-repeated} of the current cell. */
			int		cellRepeat		= 1;
			/** Offset of the current row in the output, -1 while it hasn't written anything. */
			int		rowStart		= -1;
			/** Offset of the current cell in the output, -1 while it hasn't written anything. */
			int		cellStart		= -1;
		}

		/**
		 * A paragraph being collected. Paragraphs can nest; a closed nested paragraph is joined
		 * into its parent, only top-level paragraphs reach the output.
		 */
		private static final class Paragraph
		{
			final StringBuilder	text		= new StringBuilder();
			/** Whether {@link #text} ends with a pending space – the run of whitespace may continue in the next chunk. */
			boolean				trailingSpace;
		}

		private final StringBuilder			out			= new StringBuilder();
		private final Deque< Paragraph >	paragraphs	= new ArrayDeque<>();
		/** Newlines of empty rows not written out yet. */
		private int							pendingNewlines;
		/** Nesting depth of the skipped subtree, larger than zero while elements are ignored. */
		private int							skipDepth;
		/** The open tables, innermost first. */
		private final Deque< Table >		tables		= new ArrayDeque<>();

		@Override
		public void characters( char[] ch, int start, int length ) throws SAXException
		{
			// Text outside any paragraph, or inside a skipped subtree, is dropped.
			Paragraph paragraph = paragraphs.peek();
			if( paragraph == null || skipDepth > 0 ) return;
			StringBuilder text = paragraph.text;
			for( int i = start; i < start + length; i++ )
			{
				char c = ch[ i ];
				// A run of whitespace collapses into a single space, leading whitespace is dropped.
				if( c != ' ' && c != '\t' && c != '\r' && c != '\n' )
				{
					text.append( c );
					paragraph.trailingSpace = false;
				}
				else if( text.length() > 0 && !paragraph.trailingSpace )
				{
					text.append( ' ' );
					paragraph.trailingSpace = true;
				}
			}
			// The limit is checked after every chunk, so one paragraph can't grow far past it
			// before reaching the output.
			checkLimit( text.length() );
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Every external entity resolves to an empty document, nothing is read from outside the package.
			return new InputSource(new ByteArrayInputStream(new byte[0]));
		}

		/**
		 * Takes a long so that callers can add counts to a length without int overflow.
		 */
		private void checkLimit( long length ) throws SAXException
		{
			if( length > MAX_TEXT_LENGTH )
				throw new LimitExceededException(
						"The text of the document exceeds " + MAX_TEXT_LENGTH + " characters." );
		}

		@Override
		public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException
		{
			// Nested elements only move the depth. The closing tracked-changes brings it back to
			// zero in endElement and is consumed there.
			if( skipDepth > 0 )
			{
				skipDepth++;
				return;
			}
			// Only local names are compared, so an element of any namespace with the same local
			// name is handled the same way.
			switch( localName )
			{
			case "p":
			case "h":
				paragraphs.push( new Paragraph() );
				break;
			case "tab":
				appendLiteral( '\t' );
				break;
			case "line-break":
				appendLiteral( '\n' );
				break;
			case "s":
				appendSpaces( atts );
				break;
			case "table":
				tables.push( new Table() );
				break;
			case "table-row":
				Table row = tables.peek();
				if( row != null )
				{
					row.cellIndex = 0;
					row.pendingTabs = 0;
					row.rowHasContent = false;
					row.rowStart = -1;
					row.rowRepeat = repeatOf( atts, "number-rows-repeated" );
				}
				break;
			case "table-cell":
			case "covered-table-cell":
				Table table = tables.peek();
				if( table != null )
				{
					// Every cell but the first is preceded by a tab. The tab stays pending, so
					// trailing empty cells write nothing.
					if( table.cellIndex > 0 ) table.pendingTabs++;
					table.cellIndex++;
					table.inCell = true;
					table.cellHasContent = false;
					table.cellStart = -1;
					// Repeat counts can be huge, repeatOf caps them.
					table.cellRepeat = repeatOf( atts, "number-columns-repeated" );
				}
				break;
			case "tracked-changes":
				// Tracked changes hold deleted text, the whole subtree is skipped.
				skipDepth = 1;
				break;
			}
		}

		@Override
		public void endElement( String uri, String localName, String qName ) throws SAXException
		{
			if( skipDepth > 0 )
			{
				skipDepth--;
				return;
			}
			switch( localName )
			{
			case "p":
			case "h":
				endParagraph();
				break;
			case "table-row":
				Table row = tables.peek();
				if( row != null )
				{
					// rowStart is only set once the row has flushed output, so a repeat copies the
					// whole row including its newline. Example: "a\tb\n" with number-rows-repeated
					// 3 ends up as three such lines.
					if( row.rowHasContent )
					{
						out.append( '\n' );
						// The copies of a repeated row repeat its text, newline included.
						if( row.rowRepeat > 1 && row.rowStart >= 0 )
							repeat( row.rowStart, row.rowRepeat - 1, '\0' );
					}
					else pendingNewlines = (int) Math.min( MAX_REPEAT, (long) pendingNewlines + row.rowRepeat );
					row.rowHasContent = false;
					row.cellIndex = 0;
					row.pendingTabs = 0;
					row.inCell = false;
					row.rowStart = -1;
				}
				break;
			case "table-cell":
			case "covered-table-cell":
				Table cell = tables.peek();
				if( cell != null )
				{
					cell.inCell = false;
					// cellStart is taken after the cell's leading tab, so every copy gets its own
					// tab: "x" repeated 3 times gives "x\tx\tx".
					if( cell.cellRepeat > 1 )
					{
						// The copies of an empty cell become pending tabs,
						// written out only if content follows in the same row.
						if( !cell.cellHasContent ) cell.pendingTabs += cell.cellRepeat - 1;
						else if( cell.cellStart >= 0 )
							repeat( cell.cellStart, cell.cellRepeat - 1, '\t' );
					}
				}
				break;
			case "table":
				if( !tables.isEmpty() ) tables.pop();
				// Newlines of trailing empty rows are dropped.
				pendingNewlines = 0;
				break;
			}
		}

		private void endParagraph() throws SAXException
		{
			// An end tag with no open paragraph does nothing.
			Paragraph paragraph = paragraphs.poll();
			if( paragraph == null ) return;
			// Leading whitespace was never appended, only a trailing space has to be dropped.
			StringBuilder text = paragraph.text;
			// trailingSpace is only true while the last character is that collapsed space.
			if( paragraph.trailingSpace ) text.setLength( text.length() - 1 );
			Paragraph parent = paragraphs.peek();
			if( parent != null )
			{
				// A nested paragraph is joined into its parent with a space.
				if( text.length() > 0 )
				{
					if( parent.text.length() > 0 && !parent.trailingSpace ) parent.text.append( ' ' );
					parent.text.append( text );
					parent.trailingSpace = false;
					checkLimit( parent.text.length() );
				}
				return;
			}
			Table table = tables.peek();
			if( table != null && table.inCell )
			{
				// The paragraphs of a cell are joined with a space, an empty one adds nothing.
				if( text.length() == 0 ) return;
				flushPending();
				if( table.cellHasContent ) out.append( ' ' );
				out.append( text );
				// The enclosing rows and cells of outer tables get content too.
				for( Table open : tables )
				{
					open.rowHasContent = true;
					open.cellHasContent = true;
				}
				checkLimit( out.length() );
				return;
			}
			// Outside cells every paragraph ends with a newline, empty ones included.
			flushPending();
			out.append( text ).append( '\n' );
			checkLimit( out.length() );
		}

		/**
		 * Writes out the pending newlines and tabs, outermost table first, and records where
		 * the current rows and cells start in the output.
		 */
		private void flushPending() throws SAXException
		{
			// Newlines are written before any tabs, so skipped empty rows come before the row or
			// cell that resumes content.
			checkLimit( (long) out.length() + pendingNewlines );
			while( pendingNewlines > 0 )
			{
				out.append( '\n' );
				pendingNewlines--;
			}
			// push adds at the head, so the descending iterator starts at the outermost table.
			for( Iterator< Table > it = tables.descendingIterator(); it.hasNext(); )
			{
				Table table = it.next();
				// The row start is taken before the row's tabs and the cell start after them. The
				// row and cell repeats depend on this order.
				if( table.rowStart < 0 ) table.rowStart = out.length();
				checkLimit( (long) out.length() + table.pendingTabs );
				while( table.pendingTabs > 0 )
				{
					out.append( '\t' );
					table.pendingTabs--;
				}
				if( table.inCell && table.cellStart < 0 ) table.cellStart = out.length();
			}
		}

		/**
		 * Appends {@code times} copies of the output from {@code start} on, each preceded by
		 * {@code separator} unless it is {@code '\0'}.
		 */
		private void repeat( int start, int times, char separator ) throws SAXException
		{
			// The source is copied first because out grows while it is being appended to.
			String source = out.substring( start );
			int length = source.length() + ( separator == '\0' ? 0 : 1 );
			// The limit is checked before anything is appended. Example: 10 characters with a tab
			// separator, repeated 1_048_575 times, add 11_534_325 characters.
			checkLimit( out.length() + (long) times * length );
			for( int i = 0; i < times; i++ )
			{
				if( separator != '\0' ) out.append( separator );
				out.append( source );
			}
		}

		private int repeatOf( Attributes atts, String name )
		{
			for( int i = 0; i < atts.getLength(); i++ )
			{
				if( name.equals( atts.getLocalName( i ) ) )
					try
					{
						// Clamped to [1, MAX_REPEAT]. Zero, negative and non-numeric values count
						// as 1, and the first attribute with the name wins.
						return Math.max( 1, Math.min( MAX_REPEAT, Integer.parseInt( atts.getValue( i ).trim() ) ) );
					}
					catch( NumberFormatException e )
					{
						return 1;
					}
			}
			return 1;
		}

		/**
		 * {@code text:tab} is converted to a tab and {@code text:line-break} to a newline.
		 */
		private void appendLiteral( char value )
		{
			// Outside a paragraph the character is dropped. Inside one it counts as content, so
			// whitespace after it adds a space.
			Paragraph paragraph = paragraphs.peek();
			if( paragraph != null )
			{
				paragraph.text.append( value );
				paragraph.trailingSpace = false;
			}
		}

		/**
		 * Appends the {@code c} spaces of a {@code text:s}, one if the attribute is missing or invalid,
		 * at most {@link #MAX_SPACES}; these spaces are not collapsed.
		 */
		private void appendSpaces( Attributes atts ) throws SAXException
		{
			Paragraph paragraph = paragraphs.peek();
			if( paragraph == null ) return;
			int count = 1;
			for( int i = 0; i < atts.getLength(); i++ )
				if( "c".equals( atts.getLocalName( i ) ) )
					try
					{
						// c="0" yields no space. Values are clamped to [0, MAX_SPACES], and the
						// last c attribute wins.
						count = Math.max( 0, Math.min( MAX_SPACES, Integer.parseInt( atts.getValue( i ).trim() ) ) );
					}
					catch( NumberFormatException e )
					{
						count = 1;
					}
			for( int i = 0; i < count; i++ )
				paragraph.text.append( ' ' );
			// These spaces are not marked as collapsed, so following whitespace adds one more
			// space and endParagraph keeps them all.
			paragraph.trailingSpace = false;
			checkLimit( paragraph.text.length() );
		}

		/** The text collected so far. */
		String text()
		{
			return out.toString();
		}
	}

	/**
	 * Fails once more than the given number of bytes have been read; closing it leaves the
	 * underlying stream open.
	 */
	private static final class LimitedInputStream extends FilterInputStream
	{
		/**
		 * Bytes still allowed. Reading exactly the limit succeeds; one more byte fails.
		 */
		private long remaining;

		LimitedInputStream( InputStream in, long limit )
		{
			super( in );
			remaining = limit;
		}

		/**
		 * A parser may close its input when parsing ends. Passing that on would close the zip
		 * stream, and the caller's stream with it.
		 */
		@Override
		public void close()
		{
			// The stream is closed from the outside only.
		}

		@Override
		public int read() throws IOException
		{
			int value = super.read();
			// The -1 at the end of the entry costs nothing.
			if( value >= 0 && --remaining < 0 ) throw new LimitIOException();
			return value;
		}

		@Override
		public int read( byte[] b, int off, int len ) throws IOException
		{
			int count = super.read( b, off, len );
			if( count > 0 )
			{
				remaining -= count;
				if( remaining < 0 ) throw new LimitIOException();
			}
			return count;
		}
	}

	private static final class LimitIOException extends IOException
	{
		private static final long	serialVersionUID	= 1L;

		LimitIOException()
		{
			super( "The entry exceeds " + MAX_CONTENT_BYTES + " bytes." );
		}
	}

	/** Name of the entry holding the document body. */
	private static final String		CONTENT_ENTRY	= "content.xml";

	/** Name of the stored entry that must lead an ODF package. */
	private static final String		MIMETYPE_ENTRY	= "mimetype";

	/** The MIME types starting with this are OpenDocument or StarOffice ones. */
	private static final String[]	MEDIA_TYPE_PREFIXES	=
	{	"application/vnd.oasis.opendocument.", "application/vnd.sun.xml."};

	static final int				PEEK_LENGTH		= 128;

	/** Limit on the uncompressed size of {@code content.xml}. */
	private static final long		MAX_CONTENT_BYTES	= 256L * 1024 * 1024;

	// Limits on the collected text, the spaces of one text:s and the repeat counts.
	private static final int		MAX_TEXT_LENGTH		= 100_000_000;
	private static final int		MAX_SPACES			= 10_000;
	private static final int		MAX_REPEAT			= 1_048_576;

	/**
	 * Extracts the text of {@code content.xml} from an ODF package. The given stream is not closed.
	 */
	static String extract( InputStream is ) throws IOException
	{
		// getNextEntry skips the entries that come before content.xml. The name must match
		// exactly, so a content.xml inside a folder doesn't count.
		ZipInputStream zis = new ZipInputStream( is );
		ZipEntry entry;
		while( ( entry = zis.getNextEntry() ) != null )
			if( CONTENT_ENTRY.equals( entry.getName() ) ) break;
		if( entry == null ) throw new TextExtractionException( Reason.DAMAGED,
				"The package has no " + CONTENT_ENTRY + ".", null );
		ContentHandler handler = new ContentHandler();
		try
		{
			SAXParser parser = createParser();
			// The ZipInputStream signals end of stream at the end of the entry, so the parser
			// reads only content.xml.
			InputSource source = new InputSource( new LimitedInputStream( zis, MAX_CONTENT_BYTES ) );
			parser.parse( source, handler );
		}
		catch( LimitIOException | LimitExceededException e )
		{
			throw new TextExtractionException( Reason.TOO_LARGE, e.getMessage(), e );
		}
		catch( SAXParseException e )
		{
			// getLineNumber is -1 when the parser doesn't know the line.
			throw new TextExtractionException( Reason.DAMAGED,
					CONTENT_ENTRY + ", line " + e.getLineNumber() + ": " + e.getMessage(), e );
		}
		catch( SAXException e )
		{
			throw new TextExtractionException( Reason.DAMAGED, e.getMessage(), e );
		}
		return handler.text();
	}

	/**
	 * Tells whether the data starts with an ODF package: a stored leading {@code mimetype} entry
	 * whose content starts with an OpenDocument or StarOffice media type.
	 *
	 * @param head the beginning of the document.
	 * @param len the number of usable bytes in the beginning.
	 * @return true if the package is an ODF one.
	 */
	static boolean isOdf( byte[] head, int len )
	{
		// The fixed local header is 30 bytes and the name is 8, so at least 38 usable bytes are
		// needed.
		if( len < 30 + MIMETYPE_ENTRY.length() ) return false;
		// Zip local file header signature.
		if( head[ 0 ] != 'P' || head[ 1 ] != 'K' || head[ 2 ] != 3 || head[ 3 ] != 4 ) return false;
		// Offset 8 holds the compression method, so a deflated mimetype is rejected.
		if( uint16( head, 8 ) != ZipEntry.STORED ) return false;
		// Offsets 26 and 28 hold the name length and the extra field length.
		int nameLength = uint16( head, 26 );
		int extraLength = uint16( head, 28 );
		if( nameLength != MIMETYPE_ENTRY.length() ) return false;
		for( int i = 0; i < nameLength; i++ )
			if( head[ 30 + i ] != MIMETYPE_ENTRY.charAt( i ) ) return false;
		// The entry data follows the name and the extra field.
		int data = 30 + nameLength + extraLength;
		for( String prefix : MEDIA_TYPE_PREFIXES )
		{
			// A prefix cut off by len counts as no match, so nothing past len is read. Example:
			// with no extra field the data starts at 38, so the 35-character OpenDocument prefix
			// needs len of at least 73 and the 24-character StarOffice prefix at least 62.
			if( data + prefix.length() > len ) continue;
			boolean match = true;
			for( int i = 0; i < prefix.length() && match; i++ ) match = head[ data + i ] == prefix.charAt( i );
			if( match ) return true;
		}
		return false;
	}

	private static int uint16( byte[] bytes, int offset )
	{
		// Little-endian, and masked to avoid sign extension: bytes 0x1A, 0x00 give 26.
		return ( bytes[ offset ] & 0xFF ) | ( ( bytes[ offset + 1 ] & 0xFF ) << 8 );
	}

	private static SAXParser createParser() throws SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Without namespace awareness, SAX parsers commonly pass an empty localName, and no case
		// in the handler would match.
		factory.setNamespaceAware( true );
		factory.setXIncludeAware( false );
		// Elements and attributes are matched by their local names.
		try
		{
			// A factory that rejects this feature still gets the entity features below.
			factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
		}
		catch( ParserConfigurationException e )
		{
			// the features below still apply
		}
		for( String feature : new String[]
		{	"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd"} ) try
		{
			// An unrecognized feature throws SAXNotRecognizedException, which is a SAXException.
			factory.setFeature( feature, false );
		}
		catch( ParserConfigurationException | SAXException e )
		{
			// an unsupported feature is ignored
		}
		try
		{
			return factory.newSAXParser();
		}
		catch( ParserConfigurationException e )
		{
			// Wrapped so that extract reports a parser setup failure as DAMAGED.
			throw new SAXException( e );
		}
	}

	/**
	 * The class has only static members and is never instantiated.
	 */
	private OdfTextExtractor()
	{
	}
}
