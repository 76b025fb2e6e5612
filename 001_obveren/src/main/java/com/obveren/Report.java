/*
 * Builds a PDF report with iText. The constructor opens an A4 document that writes to the given
 * name plus .pdf, and the insert methods add styled headings, text, paragraphs and hex dumps in
 * the order they are called. Headings use shrinking fonts and growing left indents, from 20 points
 * for second-level titles to 70 for body paragraphs. createTOC must run before the titled parts:
 * it lays out a linked table of contents and leaves one empty page-number box per entry, kept in
 * tocPlaceholder by title. createTitle1 and createTitle2 later fill the matching box with the
 * current page, and closeDocument finishes the file.
 */
package com.obveren;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chapter;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.VerticalPositionMark;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends PdfPageEventHelper so the writer calls back onChapter and onSection while content is
 * laid out; the constructor registers this instance as the page event.
 */
public class Report extends PdfPageEventHelper {

    static Logger log = LogManager.getLogger(Report.class.getName());

    private final Document document;
    private final PdfWriter writer;
    /**
     * BaseFont.createFont() with no arguments gives iText's default font; it both draws the
     * table-of-contents page numbers and measures their width for right alignment.
     */
    private final BaseFont baseFont = BaseFont.createFont();
    private final Font chapterFont = FontFactory.getFont("Times-Roman", 30f, Font.BOLD, new BaseColor(35, 60, 130));
    /**
     * Maps each table-of-contents title to the 50 by 50 point template drawn at the end of its
     * line, to be filled later with a page number. Keys must be unique, so titles that repeat in
     * the table of contents are told apart by trailing spaces.
     */
    private final Map<String, PdfTemplate> tocPlaceholder = new HashMap<>();
    /**
     * Page on which each chapter or section title was laid out, filled by onChapter and onSection
     * and keyed by the title text.
     */
    private final Map<String, Integer> pageByTitle = new HashMap<>();

    public Report(String name) throws Exception {
        this.document = new Document(PageSize.A4, 50, 50, 50, 50);
        // The output path is name with .pdf appended, relative to the working directory unless
        // name is absolute; the page event is set before open so callbacks fire from the first
        // page.
        this.writer = PdfWriter.getInstance(this.document, new FileOutputStream(name + ".pdf"));
        this.writer.setPageEvent(this);
        this.document.open();
    }

    /**
     * Must be called once all content has been added: closing the Document writes the pending page
     * and completes the PDF file.
     */
    public void closeDocument() {
        document.close();
    }

    @Override
    public void onChapter(PdfWriter writer, Document document, float paragraphPosition, Paragraph title) {
        // Fires when a Chapter is added, such as those from createTOC and createTitle1; because
        // the key is the title text, a repeated title keeps only its latest page.
        pageByTitle.put(title.getContent(), writer.getPageNumber());
    }

    @Override
    public void onSection(PdfWriter writer, Document document, float paragraphPosition, int depth, Paragraph title) {
        pageByTitle.put(title.getContent(), writer.getPageNumber());
    }

    /**
     * Adds the table-of-contents chapter and one entry for each index from 1 to count. Indices 1
     * to 18 have fixed titles; any other index yields an indented entry with an empty title. Each
     * entry links to the local destination of the same name that createTitle1 or createTitle2 sets
     * later.
     */
    public void createTOC(int count) throws DocumentException {

// -----------------------------------------------------------------------------
        Paragraph toc = new Paragraph("Tabla de Contenidos ", this.chapterFont);
        toc.setSpacingAfter(30);
        toc.setAlignment(Element.ALIGN_CENTER);

        // Chapter number 0 together with number depth 0 prints the heading without a chapter
        // number.
        Chapter intro = new Chapter(toc, 0);
        intro.setNumberDepth(0);
        this.document.add(intro);

//------------------------------------------------------------------------------
// Tabla de contenidos
//------------------------------------------------------------------------------        
        for (int i = 1; i <= count; i++) {

            // Each case fills exactly one of the two strings: sectionTitle marks a top-level part,
            // sectionTitle2 a sub-part.
            String sectionTitle = "";
            String sectionTitle2 = "";
            switch (i) {
                case 1:
                    sectionTitle = "Información del sistema";
                    break;
                case 2:
                    sectionTitle2 = "Entorno";
                    break;
                case 3:
                    sectionTitle2 = "Servicios del sistema";
                    break;
                case 4:
                    sectionTitle = "Información sobre instalación DNIe";
                    break;
                case 5:
                    sectionTitle2 = "Registro del sistema";
                    break;
                case 6:
                    sectionTitle2 = "Drivers";
                    break;
                case 7:
                    sectionTitle = "Información sobre instalación TC-FNMT";
                    break;
                case 8:
                    // The trailing space keeps this key distinct from case 5's title, because
                    // tocPlaceholder holds one template per exact string; the matching
                    // insertTitle2 call must pass the same spaces. Cases 9, 12 and 13 do the same
                    // with one or two spaces.
                    sectionTitle2 = "Registro del sistema ";
                    break;
                case 9:
                    sectionTitle2 = "Drivers ";
                    break;
                case 10:
                    sectionTitle2 = "Aplicaciones";
                    break;
                case 11:
                    sectionTitle = "Información sobre instalación TIF";
                    break;
                case 12:
                    sectionTitle2 = "Registro del sistema  ";
                    break;
                case 13:
                    sectionTitle2 = "Drivers  ";
                    break;
                case 14:
                    sectionTitle2 = "Puesto de expedición";
                    break;
                case 15:
                    sectionTitle = "Información sobre tarjeta";
                    break;
                case 16:
                    sectionTitle2 = "Información genérica de tarjeta";
                    break;
                case 17:
                    sectionTitle2 = "Estructura PKCS15";
                    break;
                case 18:
                    sectionTitle2 = "Objetos PKCS11";
                    break;
                default:
                    break;
            }

            // Declared final so the anonymous position mark below can capture it.
            final String title;
            Paragraph p;
            if (!sectionTitle.isEmpty()) {
                title = sectionTitle;
                Chunk chunk = new Chunk(title).setLocalGoto(title);
                p = new Paragraph(chunk);
            } else {
                title = sectionTitle2;
                Chunk chunk = new Chunk(title).setLocalGoto(title);
                p = new Paragraph(chunk);
                // Sub-entries are indented 20 points, the same indent createTitle2 uses for its
                // headings.
                p.setIndentationLeft(20f);
            }
            this.document.add(p);
            // The position mark takes no space. When iText lays out the entry's line it calls draw
            // with that line's y; draw creates an empty 50 by 50 template, stores it under the
            // title and places it 50 points left of the right edge, so the page number written
            // later ends flush right.
            this.document.add(new VerticalPositionMark() {
                @Override
                public void draw(PdfContentByte canvas, float llx, float lly, float urx, float ury, float y) {
                    PdfTemplate createTemplate = canvas.createTemplate(50f, 50f);
                    tocPlaceholder.put(title, createTemplate);
                    canvas.addTemplate(createTemplate, urx - 50f, y);
                }
            });
        }
    }

    public void createTitle1(String title, Font chapterFont) throws DocumentException {
        // The local destination named by the title is the target of the table-of-contents link
        // made with setLocalGoto(title), so both strings must match exactly.
        Chunk chunk = new Chunk(title, chapterFont).setLocalDestination(title);
        Chapter chapter = new Chapter(new Paragraph(chunk), 1);
        chapter.setNumberDepth(0);
        this.document.add(chapter);
//        numbering
        PdfTemplate template = this.tocPlaceholder.get(title);
        template.beginText();
        template.setFontAndSize(this.baseFont, 12f);
        // Right-aligns the number in the 50 point box: at 12 points a digit about 6.7 points wide
        // starts near x 43.3, so its right end meets the box edge.
        template.setTextMatrix(50f - baseFont.getWidthPoint(String.valueOf(this.writer.getPageNumber()), 12f), 0f);
        template.showText(String.valueOf(this.writer.getPageNumber()));
        template.endText();
    }

    public void createTitle2(String title, Font chapterFont) throws DocumentException {
        Chunk chunk = new Chunk(title, chapterFont).setLocalDestination(title);
        Paragraph p = new Paragraph(chunk);
        p.setIndentationLeft(20f);
        this.document.add(p);
//        numbering
        PdfTemplate template = this.tocPlaceholder.get(title);
        template.beginText();
        template.setFontAndSize(this.baseFont, 12f);
        template.setTextMatrix(50f - baseFont.getWidthPoint(String.valueOf(this.writer.getPageNumber()), 12f), 0f);
        template.showText(String.valueOf(this.writer.getPageNumber()));
        template.endText();
    }

    /**
     * Builds the cover page. A borderless 100 point spacer row pushes a framed, centered title box
     * of at least 300 points down the page; the version follows right-aligned, and the date is
     * centered 100 points below it. A DocumentException is logged rather than thrown.
     */
    public void insertHeader(String title, String version, String dateTime) {

        Font headerTitleFont = FontFactory.getFont("Times-Roman", 50f, Font.BOLD, new BaseColor(35, 60, 130));
        Font paragraphFont = FontFactory.getFont("Times", 18f, new BaseColor(35, 60, 130));

        Paragraph rTitle = new Paragraph(title, headerTitleFont);
        rTitle.setAlignment(Element.ALIGN_CENTER);

        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100f);

        // marginTop de la tabla
        PdfPCell cellMargin = new PdfPCell();
        cellMargin.setMinimumHeight(100f);
        cellMargin.setBorder(Rectangle.NO_BORDER);
        table.addCell(cellMargin);

        PdfPCell cell1 = new PdfPCell(rTitle);
        cell1.setMinimumHeight(300f);
        cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell1.setBorderWidth(3f);
        cell1.setBorderColor(new BaseColor(25, 40, 90));

        table.addCell(cell1);

        Paragraph v = new Paragraph(version, paragraphFont);
        v.setAlignment(Element.ALIGN_RIGHT);
        v.setSpacingAfter(100f);

        Paragraph datetime = new Paragraph(dateTime, paragraphFont);
        datetime.setAlignment(Element.ALIGN_CENTER);

        try {
            this.document.add(table);
            this.document.add(v);
            this.document.add(datetime);
        } catch (DocumentException ex) {
            log.error("Exception", ex);
        }
    }

    public void insertTitle1(String title) throws DocumentException {

        // Starts each top-level part on a fresh page, so the number createTitle1 writes into the
        // table of contents is that new page.
        this.document.newPage();
        Font title1Font = FontFactory.getFont("Times", 18f, Font.BOLD, new BaseColor(10, 25, 55));
        createTitle1(title, title1Font);
    }

    public void insertTitle2(String title) throws DocumentException {
        Font title2Font = FontFactory.getFont("Times", 16f, Font.BOLD, new BaseColor(20, 40, 100));
        //add the title to the TOC tree
        createTitle2(title, title2Font);
    }

    public void insertTitle3(String title) {

        Font title3Font = FontFactory.getFont("Times", 14f, Font.BOLDITALIC, new BaseColor(30, 65, 125));
        Paragraph p = new Paragraph(title, title3Font);
        p.setIndentationLeft(30f);
        p.setSpacingAfter(5f);
        try {
            this.document.add(p);
        } catch (DocumentException ex) {
            log.error("Exception", ex);
        }
    }

    public void insertTitle4(String title) {

        Font title4Font = FontFactory.getFont("Times", 12f, Font.ITALIC, new BaseColor(30, 105, 155));
        Paragraph p = new Paragraph(title, title4Font);
        p.setIndentationLeft(40f);
        p.setSpacingAfter(5f);
        try {
            this.document.add(p);
        } catch (DocumentException ex) {
            log.error("Exception", ex);
        }
    }

    public void insertText(String text) {

        Font paragraphFont = FontFactory.getFont("Times", 11f, Font.BOLDITALIC, new BaseColor(90, 105, 110));
        Paragraph p = new Paragraph(text, paragraphFont);
        p.setIndentationLeft(50f);
        p.setSpacingBefore(10f);
        p.setSpacingAfter(5f);
        try {
            this.document.add(p);
        } catch (DocumentException ex) {
            log.error("Exception", ex);
        }
    }

    public void insertText2(String text) {

        Font paragraphFont = FontFactory.getFont("Times", 10f, Font.ITALIC, new BaseColor(120, 140, 150));
        Paragraph p = new Paragraph(text, paragraphFont);
        p.setIndentationLeft(60f);
        p.setSpacingAfter(5f);
        try {
            this.document.add(p);
        } catch (DocumentException ex) {
            log.error("Exception", ex);
        }
    }

    public void insertParagraph(String paragraph) {

        // A null paragraph is replaced by the placeholder "No hay información" through a second
        // call, so callers can pass lookup results that may be null directly.
        if (paragraph == null) {
            this.insertParagraph("No hay información");
            return;
        }
        Font paragraphFont = FontFactory.getFont("Times-Roman", 9f, Font.NORMAL, new BaseColor(9, 90, 140));
        Paragraph p = new Paragraph(paragraph, paragraphFont);
        p.setIndentationLeft(70f);
        p.setSpacingAfter(5f);
        try {
            this.document.add(p);
        } catch (DocumentException ex) {
            log.error("Exception", ex);
        }
    }

    /**
     * Returns a string ( containing new lines) that contains a classical Hex Dump
     * of the given byte array.<br />
     * When no data is provided ( null ) a 128 null bytes will
     * be used to create the Hex Dump.
     *
     * @param bytes        The bytes to create the hex dump of.
     * @param bytesPerLine The maximum bytes to show per line.
     * @return A string containing the Hex Dump.
     */
    public static String HexDump(byte[] bytes, int bytesPerLine) {
        if (bytes == null) {
            bytes = new byte[128];
        }  // Create empty "template" Hex Dump when nothing is provided

        // bytesPerLine must be positive: zero makes the expectedLines division throw
        // ArithmeticException. A null input becomes 128 zero bytes, which at 16 per line give 8
        // rows of 00 with dots.
        int bytesLength = bytes.length;

        char[] HexChars = "0123456789ABCDEF".toCharArray();

        int firstHexColumn = 7; // First column with hex output (4 chars for the offset, a dash and spaces)
        // For 16 bytes per line, 7 + 48 + 15/8 (=1) + 2 gives 58. The hex digits then fill columns
        // 7 to 54, with one extra space after the eighth byte, and the characters start at column
        // 58.
        int firstCharColumn = firstHexColumn + bytesPerLine * 3 + (bytesPerLine - 1) / 8 + 2; // Is increased by 3 for each byte ( 2 chars + space) and 1 for each
        // group of 8 bytes

        int lineLength = firstCharColumn + bytesPerLine + 2;    // Line length: hex part + chars for string + padding

        // Create line with required length as char array so we can overwrite the relevant fields
        // The default content is spaces and a trailing new line
        char[] repeat = new char[lineLength - 2];
        Arrays.fill(repeat, ' ');
        // For 16 bytes per line this is 74 spaces plus the newline, 75 chars; character columns 58
        // to 73 fit before the newline at index 74.
        char[] line = (new String(repeat) + "\n").toCharArray();
        // set the - that separates the offset from the hex part
        line[5] = '-';

        // Number of lines to build
        int expectedLines = (bytesLength + bytesPerLine - 1) / bytesPerLine;

        // StringBuilder using the calculated length ( number of lines * length of each line)
        StringBuilder result = new StringBuilder(expectedLines * lineLength);

        // One line buffer is overwritten for every row and copied into result by append, so every
        // column must be rewritten on each pass. The offset prints as four hex digits, so offset
        // 32 shows as 0020 and offsets of 0x10000 or more show only their low 16 bits.
        for (int i = 0; i < bytesLength; i += bytesPerLine) {

            // Set address for this line
            line[0] = HexChars[i >> 12 & 0xf];
            line[1] = HexChars[i >> 8 & 0xf];
            line[2] = HexChars[i >> 4 & 0xf];
            line[3] = HexChars[i & 0xf];

            // Reset column positions for the Hex/String part
            int hexColumn = firstHexColumn;
            int charColumn = firstCharColumn;

            // For all columns in this line
            for (int j = 0; j < bytesPerLine; j++) {
                // After every eighth byte the hex column skips one extra space, splitting the row
                // into groups of 8.
                if (j > 0 && (j & 7) == 0) {
                    hexColumn++;
                }

                // Past the end of the data the slots are blanked, so the short last row keeps
                // nothing from the row before. For example, 130 bytes at 16 per line give
                // (130+15)/16 = 9 rows, the last holding 2 bytes.
                if (i + j >= bytesLength) {
                    line[hexColumn] = ' ';
                    line[hexColumn + 1] = ' ';
                    line[charColumn] = ' ';
                } else {
                    byte b = bytes[i + j];
                    line[hexColumn] = HexChars[b >> 4 & 0xf];
                    line[hexColumn + 1] = HexChars[b & 0xf];
                    // Because byte is signed, values 0x80 to 0xFF are negative and also print as a
                    // dot; only 0x20 to 0x7F appear as characters.
                    if (b < 0x20)
                        line[charColumn] = '.';
                    else
                        line[charColumn] = (char) b;
                }
                hexColumn += 3;
                charColumn++;
            }
            result.append(line);
        }
        return result.toString();
    }

    public void insertHexDump(byte[] bytes, int bytesPerLine) {

        String aux = HexDump(bytes, bytesPerLine);

        // Courier is monospaced, so the dump's columns stay aligned in the PDF.
        Font paragraphFont = FontFactory.getFont("Courier", 9f, Font.NORMAL, new BaseColor(9, 90, 140));
        Paragraph p = new Paragraph(aux, paragraphFont);
        p.setIndentationLeft(70f);
        p.setSpacingAfter(5f);
        try {
            this.document.add(p);
        } catch (DocumentException ex) {
            log.error("Exception", ex);
        }
    }

}
