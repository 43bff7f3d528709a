/*
 * Imports revisions of invoice corrections and stores them under the revised-invoice-correction
 * doc kind. Through the revised-correction base, it first looks for the earlier invoice correction
 * and only then for the invoice and revised invoice. Parsing uses the invoice correction revision
 * parser on text decoded from windows-1251.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.legaldocintegration.xml.FormalizedXmlDataParser;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import javax.annotation.ManagedBean;

@ManagedBean(InvoiceCorrectionRevisionImportProcessor.NAME)
public class InvoiceCorrectionRevisionImportProcessor extends FormalizedRevisedCorrectionAccountDocImportProcessor {

    public static final String NAME = "thesis_invoiceCorrectionRevisionImportProcessor";

    @Override
    protected UUID getOriginalDocDocKindId() {
        return LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID;
    }

    @Override
    protected UUID getOriginalRevisedDocDocKindId() {
        return LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID;
    }

    @Override
    protected UUID getOriginalCorrectionDocDocKindId() {
        // This is the kind searched when the incoming document names an earlier correction. A hit
        // also supplies the original and revised links, and it is the same kind
        // InvoiceCorrectionImportProcessor stores its documents under.
        return LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID;
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID);
    }

    @Override
    protected FormalizedXmlDataParser getXmlDataParser(byte[] xmlBytes) throws UnsupportedEncodingException {
        return AppBeans.getPrototype("thesis_invoiceCorrectionRevisionXmlParser",
                new String(xmlBytes, "windows-1251"));
    }
}
