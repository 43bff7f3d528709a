/*
 * Reads an act's number, date, seller and buyer identifiers and amounts from XML. It prefers the
 * layout under a СвДокПРУ child of the document element and otherwise hands each field to the
 * Order820LegalDocXmlDataParser logic it extends. Every override follows the same pattern: look up
 * the СвДокПРУ section through the two helpers at the bottom, and call the superclass method only
 * when that section, or the part it needs, is absent. Results go into inherited fields such as
 * number, date and sellerInn, and prototype scope gives each XML string its own instance.
 */
package com.telsaria.thesis.core.legaldocintegration.xml;

import java.math.BigDecimal;
import java.text.ParseException;

import javax.annotation.ManagedBean;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.springframework.context.annotation.Scope;

/**
 * Parser for acts.
 */
@Scope("prototype")
@ManagedBean(ActXmlParser.NAME)
public class ActXmlParser extends Order820LegalDocXmlDataParser {

    /**
     * Bean name under which the container registers this prototype-scoped parser.
     */
    public static final String NAME = "thesis_actXmlParser";

    public ActXmlParser(String xmlString) {
        super(xmlString);
    }

    @Override
    protected void parseNumber() {
        Element docIdentityEl = getOrder552DocIdentityElement();
        // Both the number and the date come from the ИдентДок element; when that element is
        // missing, the superclass reads them from its own layout.
        if (docIdentityEl != null)
            number = docIdentityEl.attributeValue("НомДокПРУ");
        else
            super.parseNumber();
    }

    @Override
    protected void parseDate() throws ParseException {
        Element docIdentityEl = getOrder552DocIdentityElement();
        if (docIdentityEl != null)
            date = dateFormat.parse(docIdentityEl.attributeValue("ДатаДокПРУ"));
        else
            super.parseDate();
    }

    @Override
    protected void parseSellerInn() {
        Element mainDataElement = getOrder552MainDataElement();
        // The superclass is used only when there is no СвДокПРУ/СодФХЖ1 section or the Исполнитель
        // element has no ИдСв child.
        Element sellerDataEl = (mainDataElement == null) ? null : mainDataElement.element("Исполнитель").element("ИдСв");
        if (sellerDataEl == null) {
            super.parseSellerInn();
            return;
        }
        sellerInn = getInn(sellerDataEl);
    }

    @Override
    protected void parseSellerKpp() {
        Element mainDataElement = getOrder552MainDataElement();
        Element sellerDataEl = (mainDataElement == null) ? null : mainDataElement.element("Исполнитель").element("ИдСв");
        if (sellerDataEl == null) {
            super.parseSellerKpp();
            return;
        }
        // Only an СвОрг/СвЮЛ record carries a КПП here; for a СвФЛ or СвИП record the field is set
        // to null rather than taken from the superclass.
        Element orgEl = sellerDataEl.element("СвОрг");
        Element companyEl = (orgEl == null) ? null : orgEl.element("СвЮЛ");
        sellerKpp = (companyEl == null) ? null : companyEl.attributeValue("КПП");
    }

    @Override
    protected void parseBuyerInn() {
        Element mainDataElement = getOrder552MainDataElement();
        Element buyerDataEl = (mainDataElement == null) ? null : mainDataElement.element("Заказчик").element("ИдСв");
        if (buyerDataEl == null) {
            super.parseBuyerInn();
            return;
        }
        buyerInn = getInn(buyerDataEl);
    }

    @Override
    protected void parseBuyerKpp() {
        Element mainDataElement = getOrder552MainDataElement();
        Element buyerDataEl = (mainDataElement == null) ? null : mainDataElement.element("Заказчик").element("ИдСв");
        if (buyerDataEl == null) {
            super.parseBuyerKpp();
            return;
        }
        Element orgEl = buyerDataEl.element("СвОрг");
        Element companyEl = (orgEl == null) ? null : orgEl.element("СвЮЛ");
        buyerKpp = (companyEl == null) ? null : companyEl.attributeValue("КПП");
    }

    @Override
    protected void parseAmountFields() {
        Element mainDataElement = getOrder552MainDataElement();
        if (mainDataElement == null) {
            super.parseAmountFields();
            return;
        }
        Element jobsEl = mainDataElement.element("ОписРабот");
        // The total comes from the ОписРабот attribute СтУчНДСИт; vatAmount is assigned only when
        // СумНДСИт is non-blank, so a blank or absent value leaves it as it was.
        amount = importHelper.strToObj(jobsEl.attributeValue("СтУчНДСИт"), BigDecimal.class);
        String vatString = jobsEl.attributeValue("СумНДСИт");
        if (StringUtils.isNotBlank(vatString))
            vatAmount = importHelper.strToObj(vatString, BigDecimal.class);
    }

    /**
     * Picks the first record kind present, in the order СвФЛ, СвИП, СвОрг. СвФЛ and СвИП both give
     * ИННФЛ, while СвОрг gives ИННЮЛ from its СвЮЛ child. For example, an ИдСв holding both СвФЛ
     * and СвОрг yields the СвФЛ value. Returns null when none of the three exists, or when СвОрг
     * has no СвЮЛ.
     */
    protected String getInn(Element identityElement) {
        Element individualEl = identityElement.element("СвФЛ");
        Element ipEl = identityElement.element("СвИП");
        Element orgEl = identityElement.element("СвОрг");
        if (individualEl != null)
            return individualEl.attributeValue("ИННФЛ");
        else if (ipEl != null)
            return ipEl.attributeValue("ИННФЛ");
        else if (orgEl != null) {
            Element companyEl = orgEl.element("СвЮЛ");
            return (companyEl == null) ? null : companyEl.attributeValue("ИННЮЛ");
        } else return null;
    }

    /**
     * Returns null when the document element has no direct СвДокПРУ child or that child has no
     * ИдентДок; callers treat null as the signal to use the superclass layout.
     */
    protected Element getOrder552DocIdentityElement() {
        Element actDataElement = docElement.element("СвДокПРУ");
        if (actDataElement == null) return null;
        return actDataElement.element("ИдентДок");
    }

    protected Element getOrder552MainDataElement() {
        Element actDataElement = docElement.element("СвДокПРУ");
        if (actDataElement == null) return null;
        return actDataElement.element("СодФХЖ1");
    }
}
