/*
 * Configures the inherited correction flow for universal correction documents, stored as
 * AccountDoc entities of the correction kind. It names two kinds a corrected original may have,
 * the plain and the revised transfer document, so the base class can resolve either. Attachments
 * use the incoming type, a print form is always generated, and the format is fixed to the
 * 189-order correction format.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos;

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

/**
 * Универсальный корректировочный документ
 */
@Scope("prototype")
@ManagedBean(DiadocUcdDocCreator.NAME)
public class DiadocUcdDocCreator extends AbstractDiadocCorrectionDocCreator {

    public static final String NAME = "ts_DiadocUcdDocCreator";

    public DiadocUcdDocCreator(DiadocDocCreatorDelegate delegate,
                               TsDiadocApi diadocApi,
                               OperatorEdm operatorEdm,
                               Map<String, Contractor> contractorsCache) {
        super(delegate, diadocApi, operatorEdm, contractorsCache);
    }

    @Override
    protected UUID getOriginalDocDocKindId() {
        // Kind of an unrevised original being corrected.
        return LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID;
    }

    @Override
    protected UUID getOriginalRevisedDocDocKindId() {
        // Kind of a revised original being corrected; together with the previous id this lets a
        // correction link to either form.
        return LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID;
    }

    @Override
    protected Class<? extends Doc> getDocEntityClass() {
        return AccountDoc.class;
    }

    @Override
    protected DocKind loadDocKind() {
        // Kind assigned to the correction itself; find returns null if the constant has no row.
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID);
    }

    @Override
    protected AttachmentType getAttachmentType(DocumentProtos.Document document) {
        // Incoming attachment type, shared with the other account-document creators.
        return attachmentWorker.loadAttachmentTypeByCode("AttachmentType.incomingFD");
    }

    @Override
    protected String getAttachmentName(String fileName) {
        // fileName is not used; the result is the kind name and the seller-title message in
        // brackets.
        return docKind.getName() + "(" + messages.getMessage(DiadocActDocCreator.class, "sellerTitle") + ")";
    }

    @Override
    protected boolean isPrintFormGenerationRequired(DocumentProtos.Document document) {
        return true;
    }

    @Override
    protected EdmDocumentFormat getEdmDocumentFormat(DocumentProtos.Document document) {
        // Fixed format for every document, independent of its version.
        return EdmDocumentFormat.UCD_189_ORDER;
    }
}
