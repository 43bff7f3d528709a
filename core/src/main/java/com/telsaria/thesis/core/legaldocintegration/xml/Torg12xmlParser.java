/*
 * Reads the same fields as its parent but takes the number, date, parties and amounts from the
 * СвДокПТПрКроме block under Документ when that block exists. Each overridden step asks one of
 * three helpers for its source element. When the result is null, the step falls back to the
 * parent's step, so a document without the block is read just as the parent reads it. The
 * inherited parse() keeps the step order, and dateFormat, importHelper and the fields are reused.
 */
package com.telsaria.thesis.core.legaldocintegration.xml;

import java.math.BigDecimal;
import java.text.ParseException;

import javax.annotation.ManagedBean;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.springframework.context.annotation.Scope;

/**
 * Парсер ТОРГ-12: поля читаются из блока СвДокПТПрКроме,
 * при его отсутствии - по формату родительского парсера.
 */
@Scope("prototype")
@ManagedBean(Torg12xmlParser.NAME)
public class Torg12xmlParser extends Order820LegalDocXmlDataParser {
    public static final String NAME = "thesis_torg12XmlParser";

    public Torg12xmlParser(String xml) {
        super(xml);
    }

    @Override
    protected void parseNumber() {
        // НомДокПТ comes from ИдентДок when the block exists; otherwise the parent's СвСчФакт
        // lookup supplies the number.
        Element docIdentityEl = getOrder551DocIdentityElement();

        if (docIdentityEl != null) {
            this.number = docIdentityEl.attributeValue("НомДокПТ");
        } else {
            super.parseNumber();
        }
    }

    @Override
    protected void parseDate() throws ParseException {
        Element docIdentityEl = getOrder551DocIdentityElement();

        if (docIdentityEl != null) {
            // ДатаДокПТ is parsed with the inherited dateFormat, so a value outside the
            // day.month.year pattern throws ParseException out of parse().
            date = dateFormat.parse(docIdentityEl.attributeValue("ДатаДокПТ"));
        } else {
            super.parseDate();
        }
    }

    @Override
    protected void parseSellerInn() {
        Element mainDataElement = getOrder551MainDataElement();
        // Null here means either that СвДокПТПрКроме is absent or that Продавец has no ИдСв child;
        // in both cases the parent step fills sellerInn.
        Element sellerDataEl = mainDataElement == null
                ? null
                : mainDataElement.element("Продавец").element("ИдСв");

        // нет данных ТОРГ-12 - разбор по формату родителя
        if (sellerDataEl == null) {
            super.parseSellerInn();
            return;
        }

        this.sellerInn = getInn(sellerDataEl);
    }

    @Override
    protected void parseSellerKpp() {
        Element mainDataElement = getOrder551MainDataElement();
        Element sellerDataEl = mainDataElement == null
                ? null
                : mainDataElement.element("Продавец").element("ИдСв");

        // нет данных ТОРГ-12 - разбор по формату родителя
        if (sellerDataEl == null) {
            super.parseSellerKpp();
            return;
        }


        // A КПП is read only for an СвОрг that has an СвЮЛ child. An СвФЛ or СвИП seller, or an
        // СвОрг without СвЮЛ, gives null with no fallback to the parent.
        Element orgEl = sellerDataEl.element("СвОрг");
        Element companyEl = orgEl == null ? null : orgEl.element("СвЮЛ");
        sellerKpp = companyEl == null ? null : companyEl.attributeValue("КПП");
    }

    @Override
    protected void parseBuyerInn() {
        Element mainDataElement = getOrder551MainDataElement();
        Element buyerDataEl = mainDataElement == null
                ? null
                : mainDataElement.element("Покупатель").element("ИдСв");

        // нет данных ТОРГ-12 - разбор по формату родителя
        if (buyerDataEl == null) {
            super.parseBuyerInn();
            return;
        }

        this.buyerInn = getInn(buyerDataEl);
    }

    @Override
    protected void parseBuyerKpp() {
        Element mainDataElement = getOrder551MainDataElement();
        Element buyerDataEl = mainDataElement == null
                ? null
                : mainDataElement.element("Покупатель").element("ИдСв");

        // нет данных ТОРГ-12 - разбор по формату родителя
        if (buyerDataEl == null) {
            super.parseBuyerKpp();
            return;
        }

        // The same rule as for the seller applies: only СвОрг with СвЮЛ yields a КПП.
        Element orgEl = buyerDataEl.element("СвОрг");
        Element companyEl = orgEl == null ? null : orgEl.element("СвЮЛ");
        buyerKpp = companyEl == null ? null : companyEl.attributeValue("КПП");
    }

    @Override
    protected void parseAmountFields() {
        // This helper reads СодФХЖ2 directly under СвДокПТПрКроме, whereas the other two helpers
        // descend through СвДокПТПр.
        Element goodsDataElement = getOrder551GoodsDataElement();

        // нет данных ТОРГ-12 - разбор по формату родителя
        if (goodsDataElement == null) {
            super.parseAmountFields();
            return;
        }

        Element jobsEl = goodsDataElement.element("Всего");
        amount = importHelper.strToObj(jobsEl.attributeValue("СтУчНДСВс"), BigDecimal.class);

        String vatString = jobsEl.attributeValue("СумНДСВс");
        // isNotBlank treats null, empty and whitespace-only values alike, so a missing СумНДСВс
        // leaves vatAmount unchanged while amount is still set.
        if (StringUtils.isNotBlank(vatString)) {
            vatAmount = importHelper.strToObj(vatString, BigDecimal.class);
        }
    }

    /**
     * The lookup order differs from the parent's parseInn: СвФЛ first, then СвИП, then СвОрг. An
     * organisation's ИННЮЛ comes from its СвЮЛ child, and the result is null without that child.
     * Returns null if none of the three exists.
     */
    protected String getInn(Element identityElement) {
        Element individualEl = identityElement.element("СвФЛ");
        Element ipEl = identityElement.element("СвИП");
        Element orgEl = identityElement.element("СвОрг");

        if (individualEl != null) {
            return individualEl.attributeValue("ИННФЛ");
        } else if (ipEl != null) {
            return ipEl.attributeValue("ИННФЛ");
        } else if (orgEl != null) {
            Element companyEl = orgEl.element("СвЮЛ");
            return companyEl == null ? null : companyEl.attributeValue("ИННЮЛ");
        }

        return null;
    }

    /**
     * Returns null when СвДокПТПрКроме is missing; otherwise it descends through СвДокПТПр to
     * ИдентДок, which holds the number and date.
     */
    protected Element getOrder551DocIdentityElement() {
        Element torg12DataElement = docElement.element("СвДокПТПрКроме");
        if (torg12DataElement == null)
            return null;

        return torg12DataElement.element("СвДокПТПр").element("ИдентДок");
    }

    /**
     * Supplies the СодФХЖ1 block holding Продавец and Покупатель to the four party steps.
     */
    protected Element getOrder551MainDataElement() {
        Element torg12DataElement = docElement.element("СвДокПТПрКроме");
        if (torg12DataElement == null)
            return null;

        return torg12DataElement.element("СвДокПТПр").element("СодФХЖ1");
    }

    protected Element getOrder551GoodsDataElement() {
        Element torg12DataElement = docElement.element("СвДокПТПрКроме");
        if (torg12DataElement == null)
            return null;

        return torg12DataElement.element("СодФХЖ2");
    }
}
