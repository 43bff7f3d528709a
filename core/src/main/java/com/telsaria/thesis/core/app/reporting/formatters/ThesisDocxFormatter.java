/*
 * DOCX report formatter that turns line-break characters inside filled text into Word line-break
 * elements. After the base class replaces aliases, the top-level body paragraphs are scanned. In
 * fillTables, each band's copy of the alias row is filled and then scanned the same way.
 * addBrToParagraph rewrites only the runs whose text actually splits into parts, using
 * splitStrings to pick the separator.
 */
package com.telsaria.thesis.core.app.reporting.formatters;

import com.telsaria.yarg.formatters.factory.FormatterFactoryInput;
import com.telsaria.yarg.formatters.impl.DocxFormatter;
import com.telsaria.yarg.formatters.impl.docx.TableManager;
import com.telsaria.yarg.structure.BandData;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

public class ThesisDocxFormatter extends DocxFormatter {
    /**
     * Creates the Br elements inserted between split text parts.
     */
    protected ObjectFactory factory;

    public ThesisDocxFormatter(FormatterFactoryInput formatterFactoryInput) {
        super(formatterFactoryInput);
        factory = Context.getWmlObjectFactory();

    }

    @Override
    protected void replaceAllAliasesInDocument() {
        List<P> pForCheck = new ArrayList<>();

        // Runs first so the paragraphs already hold substituted values when they are scanned for
        // breaks.
        super.replaceAllAliasesInDocument();

        // Only direct children of the main document part are collected. Table rows get the same
        // treatment through addBrToTableRow as they are filled.
        for (Object p : wordprocessingMLPackage.getMainDocumentPart().getContent()) {
            if (p instanceof P) {
                pForCheck.add((P) p);
            }
        }
        addBrToParagraph(pForCheck);
    }

    protected void fillTables() {
        for (TableManager resultingTable : documentWrapper.getTables()) {
            Tr rowWithAliases = resultingTable.getRowWithAliases();
            if (rowWithAliases != null) {
                // One copy of the alias row is added for each band found recursively under the
                // table's band name.
                List<BandData> bands = rootBand.findBandsRecursively(resultingTable.getBandName());
                for (BandData band : bands) {
                    Tr newRow = resultingTable.copyRow(rowWithAliases);
                    resultingTable.fillRowFromBand(newRow, band);
                    addBrToTableRow(newRow);
                }
                // The template row is removed once all copies are added. With no matching bands,
                // the table loses the row entirely.
                resultingTable.getTable().getContent().remove(rowWithAliases);
            }

        }
    }

    /**
     * Collects the paragraphs of the row's cells and replaces line breaks in their text with break elements.
     *
     * @param newRow row with table cells
     */
    protected void addBrToTableRow(Tr newRow) {
        List<P> pForCheck = new ArrayList<>();
        for (Object jbElementTc : newRow.getContent()) {
            // Cells sit inside JAXBElement wrappers, so each one is unwrapped before its
            // paragraphs are read.
            if (jbElementTc instanceof JAXBElement && ((JAXBElement) jbElementTc).getValue() instanceof Tc) {
                Tc tc = (Tc) ((JAXBElement) jbElementTc).getValue();
                for (Object p : tc.getContent()) {
                    if (p instanceof P) {
                        pForCheck.add((P) p);
                    }
                }
            }
        }
        addBrToParagraph(pForCheck);
    }

    protected void addBrToParagraph(List<P> pForCheck) {
        List<Object> subParagraphs = new ArrayList<>();

        for (P p : pForCheck) {
            // The paragraph's string form is a cheap filter; paragraphs without break characters
            // in it are skipped.
            String s = p.toString();
            if (s.contains("\n") || s.contains("\r")) {

                for (Object r : p.getContent()) {
                    if (r instanceof R) {
                        boolean split = false;
                        for (Object jbElementText : ((R) r).getContent()) {
                            if (jbElementText instanceof JAXBElement && ((JAXBElement) jbElementText).getValue() instanceof Text) {
                                Text oldText = (Text) ((JAXBElement) jbElementText).getValue();

                                // For example, "a\nb\nc" gives three parts. The buffer receives
                                // Text a, Br, Text b, Br, Text c, Br, and the final Br is removed.
                                String[] valueParts = splitStrings(oldText);
                                if (valueParts.length > 1) {
                                    split = true;
                                    for (String valuePart : valueParts) {
                                        Text text = XmlUtils.deepCopy(oldText);
                                        text.setValue(valuePart);
                                        subParagraphs.add(text);
                                        subParagraphs.add(factory.createBr());
                                    }
                                    subParagraphs.remove(subParagraphs.size() - 1);
                                    // The original Text is skipped because its parts replace it.
                                    continue;
                                }
                            }
                            // Other elements, and texts that did not split, are kept in their
                            // original order.
                            subParagraphs.add(jbElementText);
                        }
                        // The trailing Br after the last part of each split text is dropped; the
                        // run is rebuilt only when something was split, keeping its other content
                        // elements in order.
                        if (split) {
                            ((R) r).getContent().clear();
                            ((R) r).getContent().addAll(subParagraphs);
                        }
                        // The buffer is shared by every run and paragraph, so it is emptied after
                        // each run to keep content from leaking into the next one.
                        subParagraphs.clear();
                    }
                }
            }
        }
    }

    /**
     * Only one separator is used, chosen in the order "\n\r", "\r\n", "\n", "\r". Mixed text such
     * as "a\nb\rc" splits on "\n" only, which leaves "b\rc" intact. String.split drops trailing
     * empty parts, so "a\n" yields one part and no split, while "\na" yields an empty part and
     * then "a".
     */
    private String[] splitStrings(Text oldText) {
        if (oldText.getValue().contains("\n\r"))
            return oldText.getValue().split("\n\r");
        else if (oldText.getValue().contains("\r\n"))
            return oldText.getValue().split("\r\n");
        else if (oldText.getValue().contains("\n"))
            return oldText.getValue().split("\n");
        else if (oldText.getValue().contains("\r"))
            return oldText.getValue().split("\r");
        // No break character found, so the whole value is the single part and the caller leaves
        // the text unsplit.
        return new String[]{oldText.getValue()};
    }
}
