/*
 * Supplies the settings that the inherited revised-document import flow asks for when it turns an
 * incoming Diadoc document into a revised universal transfer document. The result is stored as an
 * AccountDoc of the revised kind and tied to originals of the plain transfer-document kind. It
 * gets the incoming attachment type, always has a print form generated, and is tagged with the
 * 820-order format. Each override returns a fixed value or one lookup, and the base class decides
 * when to call them.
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
 * Универсальный передаточный документ (исправление)
 */
@Scope("prototype")
@ManagedBean(DiadocRevisedUtdDocCreator.NAME)
public class DiadocRevisedUtdDocCreator extends AbstractDiadocRevisedDocDocCreator {

    /**
     * Bean name for this prototype-scoped creator; each lookup yields a new instance, so
     * per-import fields such as docKind are not carried between imports.
     */
    public static final String NAME = "ts_DiadocRevisedUtdDocCreator";

    public DiadocRevisedUtdDocCreator(DiadocDocCreatorDelegate delegate,
                                      TsDiadocApi diadocApi,
                                      OperatorEdm operatorEdm,
                                      Map<String, Contractor> contractorsCache) {
        super(delegate, diadocApi, operatorEdm, contractorsCache);
    }

    @Override
    protected UUID getOriginalDocDocKindId() {
        // Kind of the document being revised: the plain transfer-document kind, not the revised
        // kind that loadDocKind assigns to the new doc.
        return LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID;
    }

    @Override
    protected Class<? extends Doc> getDocEntityClass() {
        return AccountDoc.class;
    }

    @Override
    protected DocKind loadDocKind() {
        // JPA find returns null when no DocKind row has this id.
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID);
    }

    @Override
    protected AttachmentType getAttachmentType(DocumentProtos.Document document) {
        return attachmentWorker.loadAttachmentTypeByCode("AttachmentType.incomingFD");
    }

    @Override
    protected String getAttachmentName(String fileName) {
        // The fileName argument is not used: the name is the kind name followed by the
        // seller-title message in brackets, resolved from DiadocActDocCreator's message pack.
        return docKind.getName() + "(" + messages.getMessage(DiadocActDocCreator.class, "sellerTitle") + ")";
    }

    @Override
    protected boolean isPrintFormGenerationRequired(DocumentProtos.Document document) {
        return true;
    }

    @Override
    protected EdmDocumentFormat getEdmDocumentFormat(DocumentProtos.Document document) {
        return EdmDocumentFormat.UTD_820_ORDER;
    }
}
