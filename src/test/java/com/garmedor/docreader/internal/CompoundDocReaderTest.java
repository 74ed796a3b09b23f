/*
 * Tests the reader built by CompoundDocReaderFactory on documents made in memory: text from PDF,
 * DOCX, XLSX, XLS, ODT and RTF, page count and rendering of PDFs, and the reason a failed
 * extraction reports. Each input is generated by PDFBox, POI or a hand-built zip, so no fixture
 * files are read. extract hands the bytes to the reader as a stream together with a declared
 * content type. failure runs the same call and returns the Reason of the TextExtractionException
 * it must throw.
 */
package com.garmedor.docreader.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.interfaces.ICompoundDocReader;
import com.garmedor.interfaces.IPdfDocument;
import com.garmedor.interfaces.TextExtractionException;
import com.garmedor.interfaces.TextExtractionException.Reason;
import com.deltopia.io.ContentType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

class CompoundDocReaderTest {

    /**
     * JUnit 5 creates a new test instance for each test method by default, so each test gets its
     * own reader.
     */
    private final ICompoundDocReader reader = new CompoundDocReaderFactory().createReader();

    private String extract(byte[] data, ContentType cType) throws Throwable {
        return reader.extractText(new ByteArrayInputStream(data), cType);
    }

    private Reason failure(byte[] data, ContentType cType) {
        // assertThrows fails the test if nothing or another exception type is thrown, and
        // otherwise returns the exception so its reason can be compared.
        return assertThrows(TextExtractionException.class, () -> extract(data, cType)).getReason();
    }

    /** A PDF with the given pages, null for a page without text. */
    private static byte[] pdf(StandardProtectionPolicy policy, String... pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            // Each argument becomes one page; a null page gets no content stream and so carries no
            // text at all.
            for (String text : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                if (text != null) {
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                        cs.beginText();
                        cs.setFont(PDType1Font.HELVETICA, 12);
                        cs.newLineAtOffset(72, 700);
                        cs.showText(text);
                        cs.endText();
                    }
                }
            }
            // protect must come before save so that the bytes written out are encrypted; a null
            // policy leaves the PDF plain.
            if (policy != null) {
                doc.protect(policy);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static byte[] bytes(Workbook wb, String text) throws IOException {
        // Closes the workbook it was given; the same code writes one cell A1 on sheet "S" for both
        // the XLS (HSSF) and XLSX (XSSF) kinds.
        try (wb) {
            wb.createSheet("S").createRow(0).createCell(0).setCellValue(text);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        }
    }

    private static byte[] docx(String text) throws IOException {
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText(text);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void pdfTextAndPages() throws Throwable {
        // Two pages, the second without text, so one page with text is enough for isPdfWithoutText
        // to be false, while a PDF of only blank pages gives true.
        byte[] pdf = pdf(null, "Hello PDF", null);
        assertTrue(extract(pdf, ContentType.PDF).contains("Hello PDF"));
        assertFalse(reader.isPdfWithoutText(new ByteArrayInputStream(pdf)));
        assertTrue(reader.isPdfWithoutText(new ByteArrayInputStream(pdf(null, null, null))));

        IPdfDocument doc = reader.openPdf(new ByteArrayInputStream(pdf));
        assertEquals(2, doc.pageCount());
        BufferedImage image = doc.renderPage(0, 36f);
        // The second argument acts as a resolution: 612 pt × 36 / 72 = 306 pixels wide.
        assertEquals(306, image.getWidth()); // US letter, 612 pt at half the points' resolution
        // Same for the height: 792 pt × 36 / 72 = 396.
        assertEquals(396, image.getHeight());
        // Valid indexes are 0 and 1 for two pages, so index 2 must fail with an IOException.
        assertThrows(IOException.class, () -> doc.renderPage(2, 72f));
        doc.close();
        // A closed document reports no pages.
        assertEquals(0, doc.pageCount());
    }

    @Test
    void encryptedPdf() throws Throwable {
        // The reader is given no password, so a PDF with a user password must fail as ENCRYPTED
        // rather than as damaged.
        byte[] pdf = pdf(new StandardProtectionPolicy("owner", "user", new AccessPermission()), "Secret");
        assertEquals(Reason.ENCRYPTED, failure(pdf, ContentType.PDF));
    }

    @Test
    void officeDocuments() throws Throwable {
        assertTrue(extract(docx("Hello DOCX"), ContentType.OFFICE2007).contains("Hello DOCX"));
        assertTrue(extract(bytes(new XSSFWorkbook(), "Hello XLSX"), ContentType.OFFICE2007).contains("Hello XLSX"));
        assertTrue(extract(bytes(new HSSFWorkbook(), "Hello XLS"), ContentType.OFFICE).contains("Hello XLS"));
    }

    @Test
    void odtTableRepeatsAndTrackedChanges() throws Throwable {
        // Three cases in one ODT body: deleted text kept in tracked changes, a run of spaces
        // inside a paragraph, and a table cell repeated twice.
        String content = "<office:document-content"
                + " xmlns:office='urn:oasis:names:tc:opendocument:xmlns:office:1.0'"
                + " xmlns:text='urn:oasis:names:tc:opendocument:xmlns:text:1.0'"
                + " xmlns:table='urn:oasis:names:tc:opendocument:xmlns:table:1.0'>\n"
                + "<office:body><office:text>\n"
                + "<text:tracked-changes><text:changed-region text:id='c1'><text:deletion>"
                + "<text:p>Deleted</text:p></text:deletion></text:changed-region></text:tracked-changes>\n"
                + "<text:p>Intro   text</text:p>\n"
                + "<table:table><table:table-row>"
                + "<table:table-cell><text:p>A</text:p></table:table-cell>"
                + "<table:table-cell table:number-columns-repeated='2'><text:p>B</text:p></table:table-cell>"
                + "</table:table-row></table:table>\n"
                + "</office:text></office:body></office:document-content>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The mimetype entry goes first and uncompressed; a STORED entry needs its size and
            // CRC set before putNextEntry, or ZipOutputStream throws.
            byte[] mime = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mime);
            zip.putNextEntry(new ZipEntry("content.xml"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // Expected: the deleted text is left out, the spaces collapse to one, cells are
        // tab-separated, the repeated cell B appears twice and the row ends in a newline.
        assertEquals("Intro text\nA\tB\tB\n", extract(out.toByteArray(), ContentType.OFFICE));
    }

    @Test
    void rtf() throws Throwable {
        byte[] rtf = "{\\rtf1\\ansi Hello RTF\\par}".getBytes(StandardCharsets.US_ASCII);
        assertTrue(extract(rtf, ContentType.TEXT_RTF).contains("Hello RTF"));
    }

    @Test
    void failureReasons() throws Throwable {
        byte[] noise = new byte[4096];
        // A fixed seed makes the noise the same on every run.
        new Random(42).nextBytes(noise);
        noise[0] = 'x'; // no known file magic
        assertEquals(Reason.UNSUPPORTED_FORMAT, failure(noise, ContentType.OFFICE));
        byte[] docx = docx("Cut");
        // Half of a valid DOCX is a broken zip, reported as DAMAGED rather than unsupported.
        assertEquals(Reason.DAMAGED, failure(Arrays.copyOf(docx, docx.length / 2), ContentType.OFFICE2007));
        // The same valid DOCX declared as FOLDER is refused, so the declared content type decides
        // which reader is tried.
        assertEquals(Reason.UNSUPPORTED_FORMAT, failure(docx, ContentType.FOLDER));
    }
}
