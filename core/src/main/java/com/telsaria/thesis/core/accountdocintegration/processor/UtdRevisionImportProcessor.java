/*
 * Imports revised UTDs under the revised UTD kind, reading XML with the invoice revision parser
 * shared with InvoiceRevisionImportProcessor.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.legaldocintegration.xml.FormalizedXmlDataParser;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import javax.annotation.ManagedBean;

@ManagedBean(UtdRevisionImportProcessor.NAME)
public class UtdRevisionImportProcessor extends FormalizedRevisedAccountDocImportProcessor {

    public static final String NAME = "thesis_utdRevisionImportProcessor";

    /**
     * Matches the kind UtdImportProcessor stores documents under. The revised UTD kind returned by
     * loadDocKind is also the one UcdImportProcessor gives as its revised original.
     */
    @Override
    protected UUID getOriginalDocDocKindId() {
        return LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID;
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID);
    }

    @Override
    protected FormalizedXmlDataParser getXmlDataParser(byte[] xmlBytes) throws UnsupportedEncodingException {
        return AppBeans.getPrototype("thesis_invoiceRevisionXmlParser",
                new String(xmlBytes, "windows-1251"));
    }
}
