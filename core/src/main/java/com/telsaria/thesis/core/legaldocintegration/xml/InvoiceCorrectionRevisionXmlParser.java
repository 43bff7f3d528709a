/*
 * Handles revisions of invoice corrections. It reuses all field parsing from
 * InvoiceCorrectionXmlParser but takes its own number and date from the ИспрКСчФ element. The
 * СвКСчФ number and date become the original-correction fields instead.
 */
package com.telsaria.thesis.core.legaldocintegration.xml;

import java.text.ParseException;

import javax.annotation.ManagedBean;

import org.dom4j.Element;
import org.springframework.context.annotation.Scope;

/**
 * Parser for invoice correction revisions.
 */
@Scope("prototype")
@ManagedBean(InvoiceCorrectionRevisionXmlParser.NAME)
public class InvoiceCorrectionRevisionXmlParser extends InvoiceCorrectionXmlParser {

    public static final String NAME = "thesis_invoiceCorrectionRevisionXmlParser";

    public InvoiceCorrectionRevisionXmlParser(String xmlString) {
        super(xmlString);
    }

    @Override
    public void validateDocKindFormat() throws ParseException {
        // Accepts only an СвКСчФ header that has an ИспрКСчФ child, the exact reverse of the
        // parent check, so one XML string passes at most one of the two validators.
        Element headerData = docElement.element("СвКСчФ");
        if (headerData == null || headerData.element("ИспрКСчФ") == null)
            throw new ParseException("Not valid XML format for current document kind!", 0);
    }

    @Override
    protected void parseNumber() {
        // Each path starts with //, which searches from the document root, so the ИспрКСчФ step
        // matches the first such element anywhere in the document.
        number = docElement
                .selectSingleNode("//СвКСчФ")
                .selectSingleNode("//ИспрКСчФ")
                .valueOf("@НомИспрКСчФ");
    }

    @Override
    protected void parseDate() throws ParseException {
        String dateString = docElement
                .selectSingleNode("//СвКСчФ")
                .selectSingleNode("//ИспрКСчФ")
                .valueOf("@ДатаИспрКСчФ");
        date = dateFormat.parse(dateString);
    }

    @Override
    protected void parseOriginalCorrectionNumber() {
        // These are the same values the parent parser reports as its own number and date.
        originalCorrectionNumber = docElement.selectSingleNode("//СвКСчФ").valueOf("@НомерКСчФ");
    }

    @Override
    protected void parseOriginalCorrectionDate() throws ParseException {
        String dateString = docElement.selectSingleNode("//СвКСчФ").valueOf("@ДатаКСчФ");
        originalCorrectionDate = dateFormat.parse(dateString);
    }
}
