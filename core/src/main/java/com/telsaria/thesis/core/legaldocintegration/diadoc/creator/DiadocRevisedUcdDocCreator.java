/*
 * Creates revisions of universal correction documents as a prototype-scoped bean by plugging fixed
 * values into the revised-correction logic it extends. The record is an AccountDoc whose kind is
 * loaded through the entity manager by the revised-UCD kind id. Its predecessors are identified by
 * three kind ids: UTD, revised UTD and UCD. Attachments use one fixed type code, always need a
 * print form and use UCD_189_ORDER. Unlike the invoice creators, the attachment name adds a
 * localized suffix.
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
@ManagedBean(DiadocRevisedUcdDocCreator.NAME)
public class DiadocRevisedUcdDocCreator extends AbstractDiadocRevisedCorrectionDocCreator {

    public static final String NAME = "ts_DiadocRevisedUcdDocCreator";

    public DiadocRevisedUcdDocCreator(DiadocDocCreatorDelegate creatorDelegate, TsDiadocApi diadocApi,
                                      OperatorEdm operatorEdm, Map<String, Contractor> contractorsCache) {
        super(creatorDelegate, diadocApi, operatorEdm, contractorsCache);
    }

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
        return LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID;
    }

    @Override
    protected Class<? extends Doc> getDocEntityClass() {
        return AccountDoc.class;
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID);
    }

    @Override
    protected AttachmentType getAttachmentType(Document document) {
        return attachmentWorker.loadAttachmentTypeByCode("AttachmentType.incomingFD");
    }

    @Override
    protected String getAttachmentName(String fileName) {
        return docKind.getName() + "(" + messages.getMessage(DiadocActDocCreator.class, "sellerTitle") + ")";
    }

    @Override
    protected boolean isPrintFormGenerationRequired(Document document) {
        return true;
    }

    @Override
    protected EdmDocumentFormat getEdmDocumentFormat(Document document) {
        return EdmDocumentFormat.UCD_189_ORDER;
    }
}
