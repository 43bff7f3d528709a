/*
 * Imports UCD documents, stored under the UCD doc kind, with UTD and revised UTD as the kinds of
 * the documents they correct. It reuses the invoice correction parser, so UCD XML is read the same
 * way as an invoice correction.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.legaldocintegration.xml.FormalizedXmlDataParser;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import javax.annotation.ManagedBean;

@ManagedBean(UcdImportProcessor.NAME)
public class UcdImportProcessor extends FormalizedCorrectionAccountDocImportProcessor {

    public static final String NAME = "thesis_ucdImportProcessor";

    @Override
    protected UUID getOriginalDocDocKindId() {
        return LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID;
    }

    @Override
    protected UUID getOriginalRevisedDocDocKindId() {
        return LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID;
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID);
    }

    @Override
    protected FormalizedXmlDataParser getXmlDataParser(byte[] xmlBytes) throws UnsupportedEncodingException {
        // Uses the same parser bean and windows-1251 decoding as InvoiceCorrectionImportProcessor,
        // so a change to that parser affects both.
        return AppBeans.getPrototype("thesis_invoiceCorrectionXmlParser",
                new String(xmlBytes, "windows-1251"));
    }
}
