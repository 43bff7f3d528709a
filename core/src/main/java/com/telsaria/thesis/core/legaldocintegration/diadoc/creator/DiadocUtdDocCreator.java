/*
 * Configures the inherited import for universal transfer documents received from a seller. They
 * are stored as AccountDoc entities of the plain transfer-document kind with the incoming
 * attachment type, a print form always generated and the 820-order format. This kind is also the
 * one the revised and correction creators name as their original.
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

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

/**
 * Покупатель принимает УПД
 */
@Scope("prototype")
@ManagedBean(DiadocUtdDocCreator.NAME)
public class DiadocUtdDocCreator extends AbstractDiadocDocCreator {

    public static final String NAME = "ts_DiadocUtdDocCreator";

    public DiadocUtdDocCreator(DiadocDocCreatorDelegate delegate,
                               TsDiadocApi diadocApi,
                               OperatorEdm operatorEdm,
                               Map<String, Contractor> contractorsCache) {
        super(delegate, diadocApi, operatorEdm, contractorsCache);
    }

    @Override
    protected Class<? extends Doc> getDocEntityClass() {
        return AccountDoc.class;
    }

    @Override
    protected DocKind loadDocKind() {
        // Kind of the created doc. The revised and correction creators look up originals by this
        // same constant, so changing it affects their linking.
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID);
    }

    @Override
    protected AttachmentType getAttachmentType(DocumentProtos.Document document) {
        // Incoming attachment type code shared across the account-document creators.
        return attachmentWorker.loadAttachmentTypeByCode("AttachmentType.incomingFD");
    }


    @Override
    protected String getAttachmentName(String fileName) {
        // Ignores fileName and builds the kind name followed by the seller-title message in
        // brackets.
        return docKind.getName() + "(" + messages.getMessage(DiadocActDocCreator.class, "sellerTitle") + ")";
    }

    @Override
    protected boolean isPrintFormGenerationRequired(DocumentProtos.Document document) {
        // Print form is requested for every document, whatever its content.
        return true;
    }

    @Override
    protected EdmDocumentFormat getEdmDocumentFormat(DocumentProtos.Document document) {
        return EdmDocumentFormat.UTD_820_ORDER;
    }
}
