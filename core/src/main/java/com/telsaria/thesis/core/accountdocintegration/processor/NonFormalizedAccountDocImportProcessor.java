/*
 * Fills a document from a plain XML element rather than from a formalized parser. The number,
 * date, amounts, VAT fields and receiver are read from fixed child elements and copied onto the
 * doc. Conversion and contractor errors are rethrown as AccountDocImportException tied to the
 * element.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.thesis.core.accountdocintegration.AccountDocImportException;
import com.telsaria.thesis.core.appintegration.AppIntegrationException;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.legaldocintegration.diadoc.DiadocContractorWorker;

import java.math.BigDecimal;
import java.util.Date;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class NonFormalizedAccountDocImportProcessor extends AbstractAccountDocImportProcessor {

    @Inject
    protected DiadocContractorWorker diadocContractorWorker;

    @Override
    protected void setProperties(Doc doc, Element el) throws AccountDocImportException {
        // The same value is written as both the document number and its outcome number, so a
        // missing element leaves both null.
        String number = el.elementText("number");
        doc.setNumber(number);
        doc.setOutcomeNo(number);

        String documentDateString = el.elementText("date");
        try {
            // A blank or missing date leaves both dates untouched instead of passing an empty
            // string to the converter.
            if (StringUtils.isNotBlank(documentDateString)) {
                Date date = importHelper.strToObj(documentDateString, Date.class);
                doc.setDate(date);
                doc.setOutcomeDate(date);
            }

            doc.setAmount(importHelper.strToObj(el.elementText("amount"), BigDecimal.class));
            doc.setVatRate(importHelper.strToObj(el.elementText("vatRate"), BigDecimal.class));
            doc.setVatAmount(importHelper.strToObj(el.elementText("vatAmount"), BigDecimal.class));
            doc.setVatInclusive(importHelper.strToObj(el.elementText("vatInclusive"), Boolean.class));

            // The receiver INN and KPP values pick the contractor set on the doc, and a lookup
            // failure ends in the catch below.
            String inn = el.elementText("receiverInn");
            String kpp = el.elementText("receiverKpp");
            doc.setContractor(
                    diadocContractorWorker.getContractor(inn, kpp));
        } catch (AppIntegrationException e) {
            throw new AccountDocImportException(el, e.getMessage(), e);
        }
    }
}
