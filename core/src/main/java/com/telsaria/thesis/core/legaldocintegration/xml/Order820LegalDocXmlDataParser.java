/*
 * Reads a formalized document from an XML string and extracts its number, date, seller and buyer
 * INN and KPP, and total and VAT amounts. The constructor parses the XML and caches the root
 * element and its Документ child. parse() then runs each protected step in a fixed sequence, and
 * each step stores its result in a field that the getters return. A subclass can override a single
 * step to change where one field comes from without changing the sequence.
 */
package com.telsaria.thesis.core.legaldocintegration.xml;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.thesis.core.app.ImportHelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.context.annotation.Scope;

/**
 * Парсер XML документа формата Приказа 820.
 */
@Scope("prototype")
@ManagedBean(Order820LegalDocXmlDataParser.NAME)
public class Order820LegalDocXmlDataParser implements FormalizedXmlDataParser {
    /**
     * Bean name used by the ManagedBean annotation. Prototype scope gives each lookup a new
     * instance, and each instance holds the state of one document in its fields.
     */
    public static final String NAME = "ts_LegalDocFDXmlDataExtractor";

    /**
     * Used only by parseAmountFields to convert attribute and text values to BigDecimal.
     */
    @Inject
    protected ImportHelper importHelper;

    protected Document document;
    protected Element rootElement;
    /**
     * Null when the root has no Документ child, because dom4j element() returns null for an absent
     * child; every parse step starts from here.
     */
    protected Element docElement;
    protected String number;
    protected Date date;
    protected String originalNumber;
    protected Date originalDate;
    protected String sellerInn;
    protected String sellerKpp;
    protected String buyerInn;
    protected String buyerKpp;
    protected BigDecimal amount, vatAmount, amountInc, amountDec, vatAmountInc, vatAmountDec;

    protected String originalRevisionNumber;
    protected Date originalRevisionDate;

    protected String originalCorrectionNumber;
    protected Date originalCorrectionDate;

    /**
     * Shared by every date step here and in subclasses; day, month and year are separated by dots,
     * in that order.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    protected Log log = LogFactory.getLog(Order820LegalDocXmlDataParser.class);

    public Order820LegalDocXmlDataParser(String xml) {
        document = Dom4j.readDocument(xml);
        rootElement = document.getRootElement();
        docElement = rootElement.element("Документ");
    }

    /**
     * Checks only that СвСчФакт is a direct child of Документ; the offset passed to ParseException
     * is always 0.
     */
    @Override
    public void validateDocKindFormat() throws ParseException {
        Element headerData = docElement.element("СвСчФакт");

        if (headerData == null) {
            throw new ParseException("Not valid XML format for current document kind!", 0);
        }
    }

    /**
     * If a date step throws, the run stops there: parseDate failing, for example, leaves number
     * set but both parties and the amounts unset.
     */
    @Override
    public void parse() throws ParseException {
        // Main fields
        parseNumber();
        parseDate();
        parseSellerInn();
        parseSellerKpp();
        parseBuyerInn();
        parseBuyerKpp();
        parseAmountFields();

        parseOriginalNumber();
        parseOriginalDate();

        parseOriginalRevisionNumber();
        parseOriginalRevisionDate();

        parseOriginalCorrectionNumber();
        parseOriginalCorrectionDate();

    }

    protected void parseNumber() {
        // The leading // makes the XPath search start at the document root rather than at
        // docElement, so the first СвСчФакт anywhere in the document supplies the number.
        number = docElement.selectSingleNode("//СвСчФакт").valueOf("@НомерСчФ");
    }

    protected void parseDate() throws ParseException {
        String dateString = docElement.selectSingleNode("//СвСчФакт").valueOf("@ДатаСчФ");
        // A value that does not match dateFormat throws ParseException, which propagates out of
        // parse().
        date = dateFormat.parse(dateString);
    }

    protected void parseOriginalNumber() {
        // not implemented
    }

    protected void parseOriginalDate() throws ParseException {
        // not implemented
    }

    protected void parseOriginalRevisionNumber() {
    }

    protected void parseOriginalRevisionDate() throws ParseException {
    }

    protected void parseOriginalCorrectionNumber() {
    }

    protected void parseOriginalCorrectionDate() throws ParseException {
    }

    protected void parseSellerInn() {
        // The seller steps locate the ИдСв under СвПрод, and the buyer steps locate the one under
        // СвПокуп; each step runs its own lookup.
        sellerInn = parseInn((Element) docElement.selectSingleNode("//СвСчФакт//СвПрод//ИдСв"));
    }

    protected void parseSellerKpp() {
        sellerKpp = parseKpp((Element) docElement.selectSingleNode("//СвСчФакт//СвПрод//ИдСв"));
    }

    protected void parseBuyerInn() {
        buyerInn = parseInn((Element) docElement.selectSingleNode("//СвСчФакт//СвПокуп//ИдСв"));
    }

    protected void parseBuyerKpp() {
        buyerKpp = parseKpp((Element) docElement.selectSingleNode("//СвСчФакт//СвПокуп//ИдСв"));
    }

    /**
     * When ТаблСчФакт or its ВсегоОпл child is absent, the method returns early and amount and
     * vatAmount keep their current values, which are null on a fresh instance.
     */
    protected void parseAmountFields() {
        Element tableData = docElement.element("ТаблСчФакт");
        Element amountEl = tableData == null
                ? null
                : tableData.element("ВсегоОпл");

        if (amountEl == null) {
            return;
        }

        amount = importHelper.strToObj(amountEl.attributeValue("СтТовУчНалВсего"), BigDecimal.class);
        Element taxesAmountEl = amountEl.element("СумНалВсего").element("СумНал");
        // vatAmount is set only when a СумНал element exists; otherwise only amount is filled.
        if (taxesAmountEl != null) {
            vatAmount = importHelper.strToObj(taxesAmountEl.getText(), BigDecimal.class);
        }
    }

    /**
     * The first identity child found, in the order СвЮЛУч, СвИП, СвФЛУчастФХЖ, supplies the INN.
     * For example, an ИдСв holding both СвЮЛУч and СвИП yields ИННЮЛ from СвЮЛУч. Returns null
     * when none of the three is present.
     */
    protected String parseInn(Element identityElement) {
        Element companyElement = identityElement.element("СвЮЛУч");
        Element ipElement = identityElement.element("СвИП");
        Element individualElement = identityElement.element("СвФЛУчастФХЖ");

        if (companyElement != null) {
            return companyElement.attributeValue("ИННЮЛ");
        } else if (ipElement != null) {
            return ipElement.attributeValue("ИННФЛ");
        } else if (individualElement != null){
            return individualElement.attributeValue("ИННФЛ");
        }

        return null;
    }

    /**
     * Only СвЮЛУч carries a КПП here, so a party described by СвИП or СвФЛУчастФХЖ gets null.
     */
    protected String parseKpp(Element identityElement) {
        Element companyElement = identityElement.element("СвЮЛУч");
        if (companyElement != null) {
            return companyElement.attributeValue("КПП");
        }

        return null;
    }

    /**
     * These getters return the fields as parse() left them; a field is null if parse() has not run
     * or the XML did not supply that value.
     */
    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getOriginalNumber() {
        return originalNumber;
    }

    @Override
    public Date getOriginalDate() {
        return originalDate;
    }

    @Override
    public String getSellerInn() {
        return sellerInn;
    }

    @Override
    public String getSellerKpp() {
        return sellerKpp;
    }

    @Override
    public String getBuyerInn() {
        return buyerInn;
    }

    @Override
    public String getBuyerKpp() {
        return buyerKpp;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public BigDecimal getVatAmount() {
        return vatAmount;
    }

    @Override
    public BigDecimal getAmountInc() {
        return amountInc;
    }

    @Override
    public BigDecimal getVatAmountInc() {
        return vatAmountInc;
    }

    @Override
    public BigDecimal getAmountDec() {
        return amountDec;
    }

    @Override
    public BigDecimal getVatAmountDec() {
        return vatAmountDec;
    }

    @Override
    public String getOriginalRevisionNumber() {
        return originalRevisionNumber;
    }

    @Override
    public Date getOriginalRevisionDate() {
        return originalRevisionDate;
    }

    @Override
    public String getOriginalCorrectionNumber() {
        return originalCorrectionNumber;
    }

    @Override
    public Date getOriginalCorrectionDate() {
        return originalCorrectionDate;
    }
}
