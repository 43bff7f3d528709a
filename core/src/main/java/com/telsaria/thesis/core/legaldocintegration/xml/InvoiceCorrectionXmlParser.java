/*
 * Parses an invoice correction from the СвКСчФ header and the ТаблКСчФ table. Its number and date
 * come from СвКСчФ itself, the corrected invoice's number and date from its СчФ element, and that
 * invoice's revision from an optional ИспрСчФ. Seller and buyer identifiers are found with XPath
 * and handed to the inherited parseInn and parseKpp. Unlike the other parsers, it fills the
 * increase and decrease totals instead of amount and vatAmount.
 */
package com.telsaria.thesis.core.legaldocintegration.xml;

import java.math.BigDecimal;
import java.text.ParseException;

import javax.annotation.ManagedBean;

import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.context.annotation.Scope;

/**
 * Parser for invoice corrections.
 */
@Scope("prototype")
@ManagedBean(InvoiceCorrectionXmlParser.NAME)
public class InvoiceCorrectionXmlParser extends Order820LegalDocXmlDataParser {

    public static final String NAME = "thesis_invoiceCorrectionXmlParser";

    public InvoiceCorrectionXmlParser(String xmlString) {
        super(xmlString);
    }

    @Override
    public void validateDocKindFormat() throws ParseException {
        Element headerData = docElement.element("СвКСчФ");
        // Rejects XML without an СвКСчФ header, and any whose header has ИспрКСчФ, since that
        // marks a revision handled by InvoiceCorrectionRevisionXmlParser.
        if (headerData == null || headerData.element("ИспрКСчФ") != null)
            throw new ParseException("Not valid XML format for current document kind!", 0);
    }

    @Override
    protected void parseNumber() {
        // Relies on the СвКСчФ element that validateDocKindFormat requires.
        number = docElement.selectSingleNode("//СвКСчФ").valueOf("@НомерКСчФ");
    }

    @Override
    protected void parseDate() throws ParseException {
        String dateString = docElement.selectSingleNode("//СвКСчФ").valueOf("@ДатаКСчФ");
        date = dateFormat.parse(dateString);
    }

    @Override
    protected void parseOriginalNumber() {
        originalNumber = docElement
                .selectSingleNode("//СвКСчФ")
                .selectSingleNode("//СчФ")
                .valueOf("@НомерСчФ");
    }

    @Override
    protected void parseOriginalDate() throws ParseException {
        String dateString = docElement
                .selectSingleNode("//СвКСчФ")
                .selectSingleNode("//СчФ")
                .valueOf("@ДатаСчФ");
        originalDate = dateFormat.parse(dateString);
    }

    @Override
    protected void parseOriginalRevisionNumber() {
        //original is invoice revision
        Node node = docElement
                .selectSingleNode("//СвКСчФ")
                .selectSingleNode("//СчФ")
                .selectSingleNode("//ИспрСчФ");
        // The corrected invoice may itself be a revision; when no ИспрСчФ exists, the revision
        // number and date are left unchanged.
        if (node != null)
            originalRevisionNumber = node.valueOf("@НомИспрСчФ");
    }

    @Override
    protected void parseOriginalRevisionDate() throws ParseException {
        //original is invoice revision
        Node node = docElement
                .selectSingleNode("//СвКСчФ")
                .selectSingleNode("//СчФ")
                .selectSingleNode("//ИспрСчФ");
        if (node != null) {
            String dateString = node.valueOf("@ДатаИспрСчФ");
            originalRevisionDate = dateFormat.parse(dateString);
        }
    }

    @Override
    protected void parseSellerInn() {
        // The // steps match ИдСв at any depth below СвПрод, so the lookup works whatever elements
        // sit between them; when nothing matches, null is passed to parseInn.
        sellerInn = parseInn((Element) docElement.
                selectSingleNode("//СвКСчФ//СвПрод//ИдСв"));
    }

    @Override
    protected void parseSellerKpp() {
        sellerKpp = parseKpp((Element) docElement.
                selectSingleNode("//СвКСчФ//СвПрод//ИдСв"));
    }

    @Override
    protected void parseBuyerInn() {
        buyerInn = parseInn((Element) docElement.
                selectSingleNode("//СвКСчФ//СвПокуп//ИдСв"));
    }

    @Override
    protected void parseBuyerKpp() {
        buyerKpp = parseKpp((Element) docElement.
                selectSingleNode("//СвКСчФ//СвПокуп//ИдСв"));
    }

    @Override
    protected void parseAmountFields() {
        // ВсегоУвел holds the totals for increases and ВсегоУм those for decreases; either may be
        // absent, in which case its pair of fields is not assigned.
        Element tableData = docElement.element("ТаблКСчФ");
        Element amountIncEl = (tableData == null) ? null : tableData.element("ВсегоУвел");
        if (amountIncEl != null) {
            amountInc = importHelper.strToObj(
                    amountIncEl.attributeValue("СтТовУчНалВсего"),
                    BigDecimal.class);
            // The VAT is read from the text of СумНал/СумНДС, not from an attribute, and is set
            // only when СумНДС exists.
            Element taxesAmountIncEl = amountIncEl
                    .element("СумНал")
                    .element("СумНДС");
            if (taxesAmountIncEl != null)
                vatAmountInc = importHelper.strToObj(taxesAmountIncEl.getText(), BigDecimal.class);
        }

        Element amountDecEl = (tableData == null) ? null : tableData.element("ВсегоУм");
        if (amountDecEl != null) {
            amountDec = importHelper.strToObj(
                    amountDecEl.attributeValue("СтТовУчНалВсего"),
                    BigDecimal.class);
            Element taxesAmountDecEl = amountDecEl
                    .element("СумНал")
                    .element("СумНДС");
            if (taxesAmountDecEl != null)
                vatAmountDec = importHelper.strToObj(taxesAmountDecEl.getText(), BigDecimal.class);
        }
    }
}
