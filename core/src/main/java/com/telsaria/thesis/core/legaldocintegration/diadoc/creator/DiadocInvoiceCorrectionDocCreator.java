/*
 * Creates Diadoc invoice correction documents as a prototype-scoped bean by supplying fixed values
 * to the correction-creation logic it extends. The new record is an AccountDoc whose kind is
 * loaded through the entity manager by the invoice-correction kind id. The document it corrects is
 * identified by two kind ids, invoice and revised invoice. Each document gets an attachment type
 * loaded by one fixed code, always needs a print form and always uses the UCD_189_ORDER format.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos.Document;

import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;
import com.telsaria.workflow.core.entity.AttachmentType;

import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

@Scope("prototype")
@ManagedBean(DiadocInvoiceCorrectionDocCreator.NAME)
public class DiadocInvoiceCorrectionDocCreator extends AbstractDiadocCorrectionDocCreator {

    public static final String NAME = "ts_DiadocInvoiceCorrectionDocCreator";

    public DiadocInvoiceCorrectionDocCreator(DiadocDocCreatorDelegate creatorDelegate, TsDiadocApi diadocApi,
                                             OperatorEdm operatorEdm, Map<String, Contractor> contractorsCache) {
        super(creatorDelegate, diadocApi, operatorEdm, contractorsCache);
    }

    @Override
    protected UUID getOriginalDocDocKindId() {
        return LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID;
    }

    @Override
    protected UUID getOriginalRevisedDocDocKindId() {
        return LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID;
    }

    @Override
    protected Class<? extends Doc> getDocEntityClass() {
        return AccountDoc.class;
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID);
    }

    @Override
    protected AttachmentType getAttachmentType(Document document) {
        return attachmentWorker.loadAttachmentTypeByCode("AttachmentType.incomingFD");
    }

    @Override
    protected boolean isPrintFormGenerationRequired(Document document) {
        return true;
    }

    @Override
    protected EdmDocumentFormat getEdmDocumentFormat(Document document) {
        return EdmDocumentFormat.UCD_189_ORDER;
    }

    @Override
    protected String getAttachmentName(String fileName) {
        return docKind.getName();
    }
}
