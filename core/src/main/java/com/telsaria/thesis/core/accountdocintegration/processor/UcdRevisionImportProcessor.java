/*
 * Imports revisions of UCD documents, stored under the revised UCD kind. Through the
 * revised-correction base it first looks for an earlier UCD, then for the UTD and revised UTD
 * behind it. Its XML is read with the invoice correction revision parser.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.legaldocintegration.xml.FormalizedXmlDataParser;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import javax.annotation.ManagedBean;

@ManagedBean(UcdRevisionImportProcessor.NAME)
public class UcdRevisionImportProcessor extends FormalizedRevisedCorrectionAccountDocImportProcessor {

    public static final String NAME = "thesis_ucdRevisionImportProcessorImportProcessor";

    @Override
    protected UUID getOriginalDocDocKindId() {
        return LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID;
    }

    @Override
    protected UUID getOriginalRevisedDocDocKindId() {
        return LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID;
    }

    @Override
    protected UUID getOriginalCorrectionDocDocKindId() {
        // Matches the kind UcdImportProcessor stores its documents under, so a revision can find
        // the UCD it revises.
        return LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID;
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID);
    }

    @Override
    protected FormalizedXmlDataParser getXmlDataParser(byte[] xmlBytes) throws UnsupportedEncodingException {
        // This parser bean is shared with InvoiceCorrectionRevisionImportProcessor.
        return AppBeans.getPrototype("thesis_invoiceCorrectionRevisionXmlParser",
                new String(xmlBytes, "windows-1251"));
    }
}
