/*
 * Configures the inherited import for taking-over acts, stored as AccountDoc entities of the
 * taking-over-act kind with the incoming attachment type and a print form always generated. The
 * EDM format is chosen per document from its version string, so one creator serves both the act
 * format and the transfer-document format.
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

@Scope("prototype")
@ManagedBean(DiadocTakingOverActDocCreator.NAME)
public class DiadocTakingOverActDocCreator extends AbstractDiadocDocCreator {
    /**
     * Bean name for this prototype-scoped creator.
     */
    public static final String NAME = "ts_DiadocTakingOverActDocCreator";


    public DiadocTakingOverActDocCreator(DiadocDocCreatorDelegate delegate,
                                         TsDiadocApi tsDiadocApi,
                                         OperatorEdm operatorEdm,
                                         Map<String, Contractor> contractorsCache) {
        super(delegate, tsDiadocApi, operatorEdm, contractorsCache);
    }


    @Override
    protected Class<? extends Doc> getDocEntityClass() {
        return AccountDoc.class;
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID);
    }

    @Override
    protected AttachmentType getAttachmentType(DocumentProtos.Document document) {
        // Same incoming attachment type code as the other account-document creators.
        return attachmentWorker.loadAttachmentTypeByCode("AttachmentType.incomingFD");
    }

    @Override
    protected boolean isPrintFormGenerationRequired(DocumentProtos.Document document) {
        return true;
    }

    @Override
    protected EdmDocumentFormat getEdmDocumentFormat(DocumentProtos.Document document) {
        // A version starting with "rezru" selects the 552-order act format, and any other version
        // selects the 820-order format. An unset protobuf version reads as an empty string and so
        // falls to the 820 branch.
        return document.getVersion().startsWith("rezru")
                ? EdmDocumentFormat.ACT_552_ORDER
                : EdmDocumentFormat.UTD_820_ORDER;
    }

    @Override
    protected String getAttachmentName(String fileName) {
        // Ignores fileName: the kind name plus the seller-title message from DiadocActDocCreator's
        // pack, in brackets.
        return docKind.getName() + "(" + messages.getMessage(DiadocActDocCreator.class, "sellerTitle") + ")";
    }
}
