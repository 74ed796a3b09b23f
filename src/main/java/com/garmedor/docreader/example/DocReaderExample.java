package com.garmedor.docreader.example;

import com.deltopia.io.ContentType;
import com.garmedor.docreader.internal.CompoundDocReaderFactory;
import com.garmedor.interfaces.ICompoundDocReader;
import com.garmedor.interfaces.IPdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Example of the document reader: prints the text of the given file (its format from the file name),
 * and for a PDF whether it has no text, then renders its page 1 to FILE.png.
 * <p>
 * {@code mvn -q compile exec:java -Dexec.mainClass=com.garmedor.docreader.example.DocReaderExample -Dexec.args=FILE}
 */
public class DocReaderExample {

    public static void main(final String[] args) throws Throwable {
        final File file = new File(args[0]);
        final String name = file.getName().toLowerCase(Locale.ROOT);
        final String ext = name.substring(name.lastIndexOf('.') + 1);
        final ContentType cType = switch (ext) {
            case "pdf" -> ContentType.PDF; //$NON-NLS-1$
            case "docx", "xlsx", "pptx" -> ContentType.OFFICE2007; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case "doc", "xls", "ppt", "odt", "ods", "odp" -> ContentType.OFFICE; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            case "rtf" -> ContentType.TEXT_RTF; //$NON-NLS-1$
            default -> ContentType.UNKNOWN;
        };
        final ICompoundDocReader reader = new CompoundDocReaderFactory().createReader();
        try (InputStream in = new FileInputStream(file)) {
            System.out.println(reader.extractText(in, cType));
        }
        if (cType == ContentType.PDF) {
            try (InputStream in = new FileInputStream(file)) {
                System.out.println("PDF without text: " + reader.isPdfWithoutText(in)); //$NON-NLS-1$
            }
            final File png = new File(file.getPath() + ".png"); //$NON-NLS-1$
            try (InputStream in = new FileInputStream(file); IPdfDocument pdf = reader.openPdf(in)) {
                ImageIO.write(pdf.renderPage(0, 72), "png", png); //$NON-NLS-1$
                System.out.println("Page 1 of " + pdf.pageCount() + " rendered to " + png); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
}
