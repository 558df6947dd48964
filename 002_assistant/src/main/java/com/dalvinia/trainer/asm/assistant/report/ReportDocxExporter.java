package com.dalvinia.trainer.asm.assistant.report;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Map;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

/**
 * Converts an {@link AiReportEnvelope} into a Word document (.docx) that can be
 * edited in Microsoft Word.
 * <p>
 * Chart placeholders ({@code [CHART:trend]} etc.) are replaced with
 * embedded PNG images. HTML content has its tags stripped and is then
 * rendered like Markdown text.
 * </p>
 */
public class ReportDocxExporter {

    /** Standard figure width: 450 points. */
    private static final int IMAGE_WIDTH_EMU = Units.toEMU(450);

    private static final String FONT_BODY    = "Calibri";
    private static final int    FONT_SIZE_BODY    = 11;
    private static final int    FONT_SIZE_HEADING = 14;

    private static final int    FONT_SIZE_TITLE   = 28;

    /**
     * This is the header-cell fill. setTableCell draws header text in white on top of it.
     */
    private static final String COLOR_TABLE_HEADER = "34495E";

    /** Accent red used for the rule under each report section heading. */
    private static final String COLOR_HEADING_RULE = "CC0000";

    // ==================== Public API ====================

    /**
     * Export the given envelope to a .docx file.
     *
     * @param envelope    the report envelope
     * @param outputFile  destination file
     * @throws Exception on I/O or conversion error
     */
    public static void export(AiReportEnvelope envelope, File outputFile) throws Exception {
        if (envelope == null) {
            throw new IllegalArgumentException("envelope must not be null");
        }

        String formatType = envelope.getFormatType();

        // Format names match exactly and are case-sensitive. Any other value falls through to the
        // IllegalArgumentException below.
        if ("MARKDOWN_WITH_CHARTS_V1".equals(formatType)) {
            AiReportEnvelope.MarkdownWithCharts mdWithCharts = envelope.asMarkdownWithCharts();
            exportFromMarkdown(mdWithCharts.getMarkdown(), mdWithCharts.getChartBytes(), outputFile);
            return;
        }
        if ("REPORT_DRAFT_V1".equals(formatType)) {
            ReportDraft draft = envelope.asReportDraft();
            // Chart images are looked up by the id inside each [CHART:id] placeholder, so keys in
            // draft.getCharts() must match those ids.
            exportFromMarkdown(ReportMarkdownExporter.toMarkdown(draft, null), draft.getCharts(), outputFile);
            return;
        }
        if ("HTML_STRING_V1".equals(formatType)) {
            String html = envelope.asHtmlString();
            // Only the tag markup is removed. Text between tags passes through and is parsed as
            // Markdown lines. A null HTML string becomes "", which produces the one-line
            // placeholder document.
            String stripped = html == null ? "" : html.replaceAll("<[^>]+>", "");
            exportFromMarkdown(stripped, Collections.emptyMap(), outputFile);
            return;
        }

        throw new IllegalArgumentException("Unsupported envelope format: " + formatType);
    }

    /**
     * Export a report draft to a .docx file, as its v1 envelope.
     *
     * @param draft       the report draft
     * @param outputFile  destination file
     * @throws Exception on I/O or conversion error
     */
    public static void export(ReportDraft draft, File outputFile) throws Exception {
        // This goes through the same format dispatch as any other envelope.
        export(AiReportEnvelope.ofV1(draft), outputFile);
    }

    /**
     * The break gets its own paragraph so it never shares a run with heading text.
     */
    private static void addPageBreak(XWPFDocument doc) {
        XWPFParagraph para = doc.createParagraph();
        XWPFRun run = para.createRun();
        run.addBreak(BreakType.PAGE);
    }


    /**
     * Set the preferred width (in twips) on each cell's TcW element to match
     * the column widths declared in the table's tblGrid.
     *
     * @param row          the table row whose cells should be updated
     * @param columnTwips  per-column widths in twips; only as many cells as both sizes allow are updated
     */
    private static void applyColumnWidths(XWPFTableRow row, int[] columnTwips) {
        if (row == null || columnTwips == null) {
            return;
        }
        // Taking the smaller of the two sizes means a row with more or fewer cells than the grid
        // neither throws nor writes past either array.
        int cellCount = Math.min(row.getTableCells().size(), columnTwips.length);
        for (int c = 0; c < cellCount; c++) {
            XWPFTableCell cell = row.getCell(c);
            CTTcPr tcPr = cell.getCTTc().getTcPr();
            if (tcPr == null) {
                tcPr = cell.getCTTc().addNewTcPr();
            }
            CTTblWidth tcW = tcPr.getTcW();
            if (tcW == null) {
                tcW = tcPr.addNewTcW();
            }
            // DXA is twentieths of a point (twips), the same unit as the gridCol widths, so cell
            // and grid widths agree.
            tcW.setW(BigInteger.valueOf(columnTwips[c]));
            tcW.setType(STTblWidth.DXA);
        }
    }

    /**
     * Set text and optional bold/fill on a table cell, always ensuring a
     * paragraph exists and is centered.
     */
    private static void setTableCell(XWPFTableCell cell, String text, boolean isHeader) {
        // Reuse the cell's first paragraph when there is one, so the text is not preceded by an
        // extra empty line inside the cell.
        XWPFParagraph para = cell.getParagraphArray(0);
        if (para == null) {
            para = cell.addParagraph();
        }
        para.setAlignment(org.apache.poi.xwpf.usermodel.ParagraphAlignment.CENTER);
        // This appends a run, so calling it twice on one cell concatenates the two texts.
        XWPFRun run = para.createRun();
        run.setText(text);
        run.setFontSize(10);
        run.setFontFamily(FONT_BODY);
        if (isHeader) {
            run.setBold(true);
            run.setColor("FFFFFF");
            CTTcPr tcPr = cell.getCTTc().getTcPr();
            if (tcPr == null) {
                tcPr = cell.getCTTc().addNewTcPr();
            }
            CTShd shd = tcPr.getShd();
            if (shd == null) {
                shd = tcPr.addNewShd();
            }
            shd.setFill(COLOR_TABLE_HEADER);
            // CLEAR with a fill colour paints the fill as a solid background with no pattern.
            shd.setVal(STShd.CLEAR);
        }
    }

    // ==================== Markdown → .docx ====================

    /**
     * Convert a Markdown string with chart placeholders into a Word document.
     *
     * @param markdown   Markdown text containing {@code [CHART:xxx]} placeholders
     * @param chartBytes Map of chart name → PNG bytes
     * @param outputFile destination file
     * @throws Exception on I/O error
     */
    public static void exportFromMarkdown(String markdown, Map<String, byte[]> chartBytes, File outputFile) throws Exception {
        XWPFDocument doc = new XWPFDocument();

        // Null or empty input yields a one-line document rather than an empty file.
        // Whitespace-only input takes the normal path and yields a document with no paragraphs.
        if (markdown == null || markdown.isEmpty()) {
            XWPFParagraph p = doc.createParagraph();
            XWPFRun r = p.createRun();
            r.setText("No report content generated.");
            r.setFontFamily(FONT_BODY);
            r.setFontSize(FONT_SIZE_BODY);
            FileOutputStream fos = new FileOutputStream(outputFile);
            // The stream and the document are closed even if the write throws.
            try { doc.write(fos); } finally { fos.close(); doc.close(); }
            return;
        }

        // Parse markdown line-by-line, render as a table when encountered.
        String[] lines = markdown.split("\n");
        // These three values change together: all are set when a table starts and all are cleared
        // when a non-table line ends it.
        XWPFTable currentTable = null;
        boolean inTable = false;
        int[] currentColumnTwips = null;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();

            // ---- Markdown table detection ----

            // Start of a new table: line begins and ends with |
            if (trimmed.length() > 1 && trimmed.startsWith("|") && trimmed.endsWith("|")) {
                // Check if this is the separator row (|---|---|...)
                boolean isSeparator = trimmed.matches("\\|[\\s\\-:|]+\\|");

                // The pattern allows only pipes, dashes, colons and whitespace, so a row whose
                // cells are all blank is also skipped.
                if (isSeparator) {
                    // Separator row - skip it
                    continue;
                }

                // Parse cells (remove leading/trailing |, then split by |)
                String inner = trimmed.substring(1, trimmed.length() - 1);
                // split drops trailing empty strings, so for "|a||" the inner text "a|" gives just
                // ["a"]. Cells keep their padding until trimmed below.
                String[] cells = inner.split("\\|");

                // The first non-separator row sets the column count for the whole table.
                if (!inTable) {
                    // First row of a new table - create it
                    inTable = true;
                    currentTable = doc.createTable(1, cells.length);

                    CTTbl ctTbl = currentTable.getCTTbl();
                    CTTblPr tblPr = ctTbl.getTblPr();
                    if (tblPr == null) {
                        tblPr = ctTbl.addNewTblPr();
                    }
                    // Fixed total table width: 9360 DXA.
                    CTTblWidth tblWidth = tblPr.getTblW();
                    if (tblWidth == null) {
                        tblWidth = tblPr.addNewTblW();
                    }
                    // 9360 twips is 6.5 inches at 1440 twips per inch.
                    tblWidth.setW(BigInteger.valueOf(9360));
                    tblWidth.setType(STTblWidth.DXA);

                    // Use fixed table layout.
                    CTTblLayoutType layout = tblPr.isSetTblLayout()
                            ? tblPr.getTblLayout() : tblPr.addNewTblLayout();
                    // With fixed layout, Word takes column widths from the grid instead of
                    // autofitting to the content.
                    layout.setType(STTblLayoutType.FIXED);

                    // Rebuild the tblGrid with one grid column per cell.
                    CTTblGrid tblGrid = ctTbl.getTblGrid();
                    if (tblGrid == null) {
                        tblGrid = ctTbl.addNewTblGrid();
                    }
                    // Clear any grid columns inserted by createTable().
                    while (tblGrid.sizeOfGridColArray() > 0) {
                        // Remove the grid columns createTable() added so the grid holds exactly
                        // nCols entries.
                        tblGrid.removeGridCol(0);
                    }
                    int nCols = cells.length;
                    int totalWidth = 9360;
                    // The last column absorbs the rounding. For example, 7 columns gives 9360 / 7
                    // = 1337 each, remainder 9360 − 9359 = 1, so the last column is 1338. Three
                    // columns split evenly at 3120 each.
                    int colWidth = totalWidth / nCols;
                    int remainder = totalWidth - colWidth * nCols;
                    currentColumnTwips = new int[nCols];
                    for (int c = 0; c < nCols; c++) {
                        currentColumnTwips[c] = (c == nCols - 1) ? colWidth + remainder : colWidth;
                        CTTblGridCol gridCol = tblGrid.addNewGridCol();
                        gridCol.setW(BigInteger.valueOf(currentColumnTwips[c]));
                    }
                    // Write preferred widths to each cell's TcW.
                    applyColumnWidths(currentTable.getRow(0), currentColumnTwips);

                    // Header row is already created, fill in cell text
                    XWPFTableRow headerRow = currentTable.getRow(0);
                    for (int c = 0; c < cells.length; c++) {
                        if (c < headerRow.getTableCells().size()) {
                            XWPFTableCell cell = headerRow.getCell(c);
                            String cellText = stripMarkdownFormatting(cells[c].trim());
                            setTableCell(cell, cellText, true);
                        }
                    }
                    // Shade every header cell
                    XWPFTableRow hdr = currentTable.getRow(0);
                    for (XWPFTableCell cell : hdr.getTableCells()) {
                        CTTcPr tcPr = cell.getCTTc().getTcPr();
                        if (tcPr == null) {
                            tcPr = cell.getCTTc().addNewTcPr();
                        }
                        CTShd shd = tcPr.getShd();
                        if (shd == null) {
                            shd = tcPr.addNewShd();
                        }
                        shd.setFill(COLOR_TABLE_HEADER);
                        shd.setVal(STShd.CLEAR);
                    }
                } else {
                    // Data row - add to existing table
                    XWPFTableRow row = currentTable.createRow();
                    // Cells beyond the row's cell count are dropped, and a short row leaves its
                    // remaining cells empty.
                    for (int c = 0; c < cells.length && c < row.getTableCells().size(); c++) {
                        XWPFTableCell cell = row.getCell(c);
                        String cellText = stripMarkdownFormatting(cells[c].trim());
                        setTableCell(cell, cellText, false);
                    }
                    // Write preferred column widths so fixed layout is enforced.
                    if (currentColumnTwips != null) {
                        // Each data row gets the same per-cell widths as the header row, so fixed
                        // layout holds on every row.
                        applyColumnWidths(row, currentColumnTwips);
                    }
                }
                continue; // skip the normal line processing
            }

            // Not part of a table - reset table state
            if (inTable) {
                // Any non-table line, blank lines included, ends the table. Table lines separated
                // by a blank line therefore become two tables.
                inTable = false;
                currentTable = null;
                currentColumnTwips = null;
            }

            // Skip empty lines
            if (trimmed.isEmpty()) {
                continue;
            }

            // Skip horizontal rules (--- or *** or ___)
            if (trimmed.matches("^-{3,}$") || trimmed.matches("^\\*{3,}$") || trimmed.matches("^_{3,}$")) {
                // Markdown rules are dropped. Level-2 headings draw their own red rule instead.
                continue;
            }

            // Chart placeholder - embed image
            if (trimmed.startsWith("[CHART:")) {
                // The id is the first word after "[CHART:", with optional spaces. For example,
                // "[CHART: trend size=large]" becomes "trend".
                String chartId = trimmed.replaceAll("\\[CHART:\\s*([\\w_]+)[^\\]]*\\]", "$1").trim();
                // An unknown id or a null map drops the placeholder without output.
                if (chartBytes != null && chartBytes.containsKey(chartId)) {
                    byte[] pngBytes = chartBytes.get(chartId);
                    XWPFParagraph chartPara = doc.createParagraph();
                    chartPara.setAlignment(org.apache.poi.xwpf.usermodel.ParagraphAlignment.CENTER);
                    XWPFRun chartRun = chartPara.createRun();
                    ByteArrayInputStream bais = new ByteArrayInputStream(pngBytes);
                    // 450pt wide, preserving 800x450 aspect ratio
                    int widthEmu = IMAGE_WIDTH_EMU;
                    // Height keeps the 800:450 ratio: 5,715,000 × 450 / 800 = 3,214,687 EMU after
                    // truncation, about 253 pt.
                    int heightEmu = (int) (widthEmu * 450.0 / 800.0);
                    chartRun.addPicture(bais, XWPFDocument.PICTURE_TYPE_PNG, chartId + ".png", widthEmu, heightEmu);
                    bais.close();
                }
                continue;
            }

            // Heading 1
            if (trimmed.startsWith("# ") && !trimmed.startsWith("## ")) {
                // Every level-1 heading starts a new page, except when nothing has been added to
                // the body yet. A table counts as an element here.
                if (!doc.getBodyElements().isEmpty()) {
                    addPageBreak(doc);
                }
                XWPFParagraph p = doc.createParagraph();
                p.setIndentationLeft(0);
                XWPFRun r = p.createRun();
                r.setText(stripMarkdownFormatting(trimmed.substring(2)));
                r.setFontFamily(FONT_BODY);
                r.setFontSize(FONT_SIZE_TITLE);
                r.setColor("333333");
                continue;
            }

            // Heading 2
            if (trimmed.startsWith("## ") && !trimmed.startsWith("### ")) {
                XWPFParagraph p = doc.createParagraph();
                p.setIndentationLeft(0);
                // Spacing is in twips: 400 is 20 pt above the heading.
                p.setSpacingBefore(400);
                XWPFRun r = p.createRun();
                r.setText(stripMarkdownFormatting(trimmed.substring(3)));
                r.setFontFamily(FONT_BODY);
                r.setFontSize(FONT_SIZE_HEADING);
                r.setBold(true);
                r.setColor("333333");
                addRedRule(doc);
                continue;
            }

            // Heading 3
            if (trimmed.startsWith("### ")) {
                XWPFParagraph p = doc.createParagraph();
                p.setIndentationLeft(0);
                p.setSpacingBefore(200);
                XWPFRun r = p.createRun();
                r.setText(stripMarkdownFormatting(trimmed.substring(4)));
                r.setFontFamily(FONT_BODY);
                r.setFontSize(12);
                r.setBold(true);
                r.setColor("333333");
                continue;
            }

            // Numbered list (1. 2. 3. etc.)
            if (trimmed.matches("^\\d+\\.\\s+.*")) {
                String content = trimmed.replaceFirst("^\\d+\\.\\s+", "");
                XWPFParagraph p = doc.createParagraph();
                // A 360-twip (0.25 inch) hanging indent lets the marker sit to the left while
                // wrapped lines align with the item text.
                p.setIndentationLeft(360);
                p.setIndentationHanging(360);
                // The marker is the text up to the first '.', so "12. Item" renders "12. "
                // followed by "Item".
                addFormattedRun(p, trimmed.substring(0, trimmed.indexOf('.') + 1) + " ");
                addFormattedRunsFromMarkdown(p, content);
                continue;
            }

            // Bullet list (- item or * item)
            if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
                XWPFParagraph p = doc.createParagraph();
                p.setIndentationLeft(360);
                p.setIndentationHanging(360);
                String bullet = "\u2022 "; // solid bullet character
                addFormattedRun(p, bullet);
                addFormattedRunsFromMarkdown(p, trimmed.substring(2));
                continue;
            }

            // Blockquote (> text)
            if (trimmed.startsWith(">")) {
                // Any number of leading '>' is removed, so ">> text" renders at the same indent as
                // "> text".
                String content = trimmed.replaceFirst("^>+\\s?", "");
                XWPFParagraph p = doc.createParagraph();
                p.setIndentationLeft(360);
                p.setSpacingBefore(120);
                p.setSpacingAfter(120);
                addFormattedRunsFromMarkdown(p, content);
                continue;
            }

            // Regular paragraph (default fallback)
            XWPFParagraph p = doc.createParagraph();
            p.setIndentationLeft(0);
            p.setSpacingAfter(120);
            addFormattedRunsFromMarkdown(p, trimmed);
        }

        // Save
        FileOutputStream fos = null;
        // Close errors are ignored, so a write error is what propagates and doc.close() still
        // runs.
        try {
            fos = new FileOutputStream(outputFile);
            doc.write(fos);
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (Exception ignore) {}
            }
            doc.close();
        }
    }

    // ==================== Text Formatting Helpers ====================

    /**
     * Add an empty paragraph with a red bottom border, used as a rule under
     * a section heading. Call this immediately after creating the heading
     * paragraph.
     *
     * @param doc the document being written
     */
    private static void addRedRule(XWPFDocument doc) {
        XWPFParagraph rulePara = doc.createParagraph();
        rulePara.setIndentationLeft(0);
        rulePara.setSpacingBefore(140);
        rulePara.setSpacingAfter(200);
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr pPr =
                rulePara.getCTP().isSetPPr() ? rulePara.getCTP().getPPr() : rulePara.getCTP().addNewPPr();
        CTPBdr pBdr = pPr.isSetPBdr() ? pPr.getPBdr() : pPr.addNewPBdr();
        CTBorder bottom = pBdr.isSetBottom() ? pBdr.getBottom() : pBdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        bottom.setColor(COLOR_HEADING_RULE);
        bottom.setSz(BigInteger.valueOf(12)); // 1.5pt
    }

    /**
     * Render text with inline markdown formatting into the paragraph.
     * Text between ** markers becomes bold; other markers are stripped.
     */
    private static void addFormattedRunsFromMarkdown(XWPFParagraph para, String text) {
        // Split on ** (bold)
        String[] boldParts = text.split("\\*\\*");
        // After splitting on "**", parts at odd positions are bold. For example, "a **b** c" gives
        // ["a ", "b", " c"] with "b" bold.
        boolean isBoldNext = false;
        for (String part : boldParts) {
            if (!part.isEmpty()) {
                XWPFRun r = para.createRun();
                r.setText(stripMarkdownFormatting(part));
                r.setFontFamily(FONT_BODY);
                r.setFontSize(FONT_SIZE_BODY);
                if (isBoldNext) {
                    r.setBold(true);
                }
            }
            // The toggle runs even for empty parts, so a line starting with "**b**" (parts "",
            // "b", ...) still makes "b" bold.
            isBoldNext = !isBoldNext; // alternate bold state
        }
    }

    /**
     * Add a single run of plain text with standard formatting.
     */
    private static void addFormattedRun(XWPFParagraph para, String text) {
        XWPFRun r = para.createRun();
        r.setText(text);
        r.setFontFamily(FONT_BODY);
        r.setFontSize(FONT_SIZE_BODY);
    }

    /**
     * Strip common markdown formatting markers from text.
     */
    private static String stripMarkdownFormatting(String text) {
        // Null becomes "", so callers never pass null to setText.
        if (text == null) {
            return "";
        }
        // Remove ** for bold
        text = text.replaceAll("\\*\\*", "");
        // Remove * for italic
        text = text.replaceAll("\\*", "");
        // Remove ` for code
        text = text.replaceAll("`", "");
        return text;
    }
}
