/*
 * Parses an invoice revision from the СвСчФакт header. The revision's own number and date come
 * from its ИспрСчФ child, while the header's НомерСчФ and ДатаСчФ become the original invoice's
 * number and date. All other fields use the Order820LegalDocXmlDataParser defaults.
 */
package com.telsaria.thesis.core.legaldocintegration.xml;

import java.text.ParseException;

import javax.annotation.ManagedBean;

import org.dom4j.Element;
import org.springframework.context.annotation.Scope;

/**
 * Parser for invoice revisions.
 */
@Scope("prototype")
@ManagedBean(InvoiceRevisionXmlParser.NAME)
public class InvoiceRevisionXmlParser extends Order820LegalDocXmlDataParser {

    public static final String NAME = "thesis_invoiceRevisionXmlParser";

    public InvoiceRevisionXmlParser(String xmlString) {
        super(xmlString);
    }

    @Override
    public void validateDocKindFormat() throws ParseException {
        // Requires an ИспрСчФ child under СвСчФакт, the reverse of InvoiceXmlParser, so a plain
        // invoice is rejected here.
        Element headerData = docElement.element("СвСчФакт");
        if (headerData == null || headerData.element("ИспрСчФ") == null)
            throw new ParseException("Not valid XML format for current document kind!", 0);
    }

    @Override
    protected void parseNumber() {
        // The // in each step searches from the document root, so the ИспрСчФ found is the first
        // one anywhere, not only one under СвСчФакт.
        number = docElement
                .selectSingleNode("//СвСчФакт")
                .selectSingleNode("//ИспрСчФ")
                .valueOf("@НомИспрСчФ");
    }

    @Override
    protected void parseDate() throws ParseException {
        String dateString = docElement
                .selectSingleNode("//СвСчФакт")
                .selectSingleNode("//ИспрСчФ")
                .valueOf("@ДатаИспрСчФ");
        date = dateFormat.parse(dateString);
    }

    @Override
    protected void parseOriginalNumber() {
        originalNumber = docElement.selectSingleNode("//СвСчФакт").valueOf("@НомерСчФ");
    }

    @Override
    protected void parseOriginalDate() throws ParseException {
        String dateString = docElement.selectSingleNode("//СвСчФакт").valueOf("@ДатаСчФ");
        originalDate = dateFormat.parse(dateString);
    }
}
