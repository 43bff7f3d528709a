/*
 * Parses a plain invoice, adding only a format check to the inherited
 * Order820LegalDocXmlDataParser parsing.
 */
package com.telsaria.thesis.core.legaldocintegration.xml;

import java.text.ParseException;

import javax.annotation.ManagedBean;

import org.dom4j.Element;
import org.springframework.context.annotation.Scope;

/**
 * Parser for invoices.
 */
@Scope("prototype")
@ManagedBean(InvoiceXmlParser.NAME)
public class InvoiceXmlParser extends Order820LegalDocXmlDataParser {

    public static final String NAME = "thesis_invoiceXmlParser";

    public InvoiceXmlParser(String xmlString) {
        super(xmlString);
    }

    @Override
    public void validateDocKindFormat() throws ParseException {
        // An ИспрСчФ child marks a revision, which InvoiceRevisionXmlParser handles, so its
        // presence is rejected here.
        Element headerData = docElement.element("СвСчФакт");
        if (headerData == null || headerData.element("ИспрСчФ") != null)
            throw new ParseException("Not valid XML format for current document kind!", 0);
    }
}
