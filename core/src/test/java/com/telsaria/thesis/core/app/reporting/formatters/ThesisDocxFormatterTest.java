/*
 * Renders DOCX templates through ThesisDocxFormatter and parses the output with docx4j to check
 * it. The first test builds a template in memory (two paragraphs and a one-row table) and a band
 * tree with root values and two Items child bands. It expects the placeholders filled, the table
 * row repeated once per band, a multi-line value kept in one paragraph with a line break, and no
 * placeholder left. The second test checks that a tab in the same run as a multi-line value
 * survives rendering. The text helper joins only Text elements, so breaks and tabs never show in
 * the compared strings.
 */
package com.telsaria.thesis.core.app.reporting.formatters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.yarg.formatters.factory.FormatterFactoryInput;
import com.telsaria.yarg.structure.BandData;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.finders.ClassFinder;
import org.docx4j.model.table.TblFactory;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Br;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.junit.jupiter.api.Test;

/** A card's print form (DOCX) filled from a document given here, and read back. */
class ThesisDocxFormatterTest {

    @Test
    void printFormTakesTheCardsValuesRowsPerBandRowAndLineBreaks() throws Exception {
        // The Doc is only a source of values and is never saved; its number and comment are copied
        // into the root band below.
        Doc doc = new Doc();
        doc.setNumber("IN-4711");
        // One newline, which should become exactly one line break in the output.
        doc.setComment("Delivery of turbines\nPayment within 30 days");

        // The root band holds the values that the ${Root.*} placeholders read.
        BandData root = new BandData(BandData.ROOT_BAND_NAME, null);
        root.getData().put("number", doc.getNumber());
        root.getData().put("comment", doc.getComment());
        // One Items child band per item; each band should yield one table row.
        for (String item : new String[]{"Turbine", "Crane"}) {
            BandData band = new BandData("Items", root);
            band.getData().put("name", item);
            root.addChild(band);
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The formatter gets the format name, the band tree, the template stream and the output
        // stream; renderDocument writes the filled DOCX into output.
        new ThesisDocxFormatter(new FormatterFactoryInput("docx", root,
                new ByteArrayInputStream(template()), output)).renderDocument();

        // The output is reloaded as a package so that the test reads the document structure rather
        // than raw bytes.
        MainDocumentPart result = WordprocessingMLPackage.load(new ByteArrayInputStream(output.toByteArray()))
                .getMainDocumentPart();
        List<Object> paragraphs = result.getContent();
        // Body element 0 is the "Contract ${Root.number}" paragraph, with the number filled in.
        assertEquals("Contract IN-4711", text(paragraphs.get(0)));

        // the comment's two lines stay in one paragraph, with a line break between them
        P comment = (P) paragraphs.get(1);
        // text() joins only Text values, so the two lines appear run together; the break is
        // counted separately below.
        assertEquals("Delivery of turbinesPayment within 30 days", text(comment));
        ClassFinder breaks = new ClassFinder(Br.class);
        // TraversalUtil walks the paragraph while ClassFinder collects every Br, so a count of 1
        // means the single newline became a single break.
        new TraversalUtil(comment, breaks);
        assertEquals(1, breaks.results.size());

        // Body elements can be JAXB-wrapped, so the element is unwrapped before the cast; the
        // table is body element 2.
        Tbl table = (Tbl) XmlUtils.unwrap(paragraphs.get(2));
        List<String> rows = new ArrayList<>();
        for (Object row : table.getContent()) {
            // Each row's entry is the joined Text of its cells.
            rows.add(text(XmlUtils.unwrap(row)));
        }
        // The single template row became two rows, in band order.
        assertEquals(List.of("Turbine", "Crane"), rows);
        // Marshals the whole body and searches it for any "${", that is, any placeholder left
        // unreplaced.
        assertFalse(XmlUtils.marshaltoString(result.getJaxbElement(), true).contains("${"));
    }

    @Test
    void aLineBreakKeepsTheTabOfItsRun() throws Exception {
        BandData root = new BandData(BandData.ROOT_BAND_NAME, null);
        root.getData().put("comment", "Delivery of turbines\nPayment within 30 days");
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        // One run holds "Note:", a tab and the placeholder, so the multi-line value is split
        // inside the run that also carries the tab.
        pkg.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString("<w:p xmlns:w=\"http://schemas.openxmlformats"
                + ".org/wordprocessingml/2006/main\"><w:r><w:t>Note:</w:t><w:tab/><w:t>${Root.comment}</w:t></w:r></w:p>"));
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        pkg.save(template);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new ThesisDocxFormatter(new FormatterFactoryInput("docx", root,
                new ByteArrayInputStream(template.toByteArray()), output)).renderDocument();

        P result = (P) WordprocessingMLPackage.load(new ByteArrayInputStream(output.toByteArray()))
                .getMainDocumentPart().getContent().get(0);
        // The label and both lines are present, in order.
        assertEquals("Note:Delivery of turbinesPayment within 30 days", text(result));
        ClassFinder tabs = new ClassFinder(R.Tab.class);
        new TraversalUtil(result, tabs);
        // Exactly one tab after rendering: the run's tab was neither dropped nor repeated when the
        // value was split.
        assertEquals(1, tabs.results.size());
    }

    /** "Contract ${Root.number}", "${Root.comment}" and a table with one row "${Items.name}". */
    private static byte[] template() throws Exception {
        // Adds the body elements in order; the indexes 0, 1 and 2 in the first test depend on that
        // order.
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        MainDocumentPart part = pkg.getMainDocumentPart();
        part.addParagraphOfText("Contract ${Root.number}");
        part.addParagraphOfText("${Root.comment}");
        // A 1×1 table of width 4000; the cell's default content is cleared so that the cell holds
        // only the placeholder paragraph.
        Tbl table = TblFactory.createTable(1, 1, 4000);
        Tc cell = (Tc) XmlUtils.unwrap(((Tr) table.getContent().get(0)).getContent().get(0));
        cell.getContent().clear();
        cell.getContent().add(part.createParagraphOfText("${Items.name}"));
        part.getContent().add(table);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkg.save(out);
        return out.toByteArray();
    }

    /**
     * Joins every Text value under the node in traversal order; breaks and tabs add nothing to the
     * string.
     */
    private static String text(Object node) {
        ClassFinder finder = new ClassFinder(Text.class);
        new TraversalUtil(node, finder);
        StringBuilder sb = new StringBuilder();
        for (Object text : finder.results) {
            sb.append(((Text) text).getValue());
        }
        return sb.toString();
    }
}
