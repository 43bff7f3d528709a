/*
 * Imports invoice corrections. The new document gets the invoice-correction doc kind, the invoice
 * and revised-invoice kinds are given as the kinds of its predecessors, and its XML is read by the
 * invoice correction parser.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.legaldocintegration.xml.FormalizedXmlDataParser;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import javax.annotation.ManagedBean;

@ManagedBean(InvoiceCorrectionImportProcessor.NAME)
public class InvoiceCorrectionImportProcessor extends FormalizedCorrectionAccountDocImportProcessor {

    public static final String NAME = "thesis_invoiceCorrectionImportProcessor";

    @Override
    protected UUID getOriginalDocDocKindId() {
        return LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID;
    }

    @Override
    protected UUID getOriginalRevisedDocDocKindId() {
        return LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID;
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID);
    }

    @Override
    protected FormalizedXmlDataParser getXmlDataParser(byte[] xmlBytes) throws UnsupportedEncodingException {
        // The raw bytes are decoded as windows-1251 before parsing, and the JVM throws
        // UnsupportedEncodingException if that charset is missing. A fresh parser prototype
        // receives the text on each call.
        return AppBeans.getPrototype("thesis_invoiceCorrectionXmlParser",
                new String(xmlBytes, "windows-1251"));
    }
}
