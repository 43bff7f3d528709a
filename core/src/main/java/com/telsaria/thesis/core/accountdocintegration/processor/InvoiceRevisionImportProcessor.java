/*
 * Imports revised invoices. They are stored under the revised-invoice doc kind and parsed with the
 * invoice revision parser from windows-1251 text.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.legaldocintegration.xml.FormalizedXmlDataParser;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import javax.annotation.ManagedBean;

@ManagedBean(InvoiceRevisionImportProcessor.NAME)
public class InvoiceRevisionImportProcessor extends FormalizedRevisedAccountDocImportProcessor {

    public static final String NAME = "thesis_invoiceRevisionImportProcessor";

    /**
     * This is the same constant InvoiceImportProcessor stores new invoices under, so invoices are
     * named as the kind of this document's original.
     */
    @Override
    protected UUID getOriginalDocDocKindId() {
        return LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID;
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID);
    }

    @Override
    protected FormalizedXmlDataParser getXmlDataParser(byte[] xmlBytes) throws UnsupportedEncodingException {
        return AppBeans.getPrototype("thesis_invoiceRevisionXmlParser",
                new String(xmlBytes, "windows-1251"));
    }
}
