/*
 * Shared base for single-document delegates: builds the inbound EdmSending record that ties one
 * Diadoc document to the card created for it. It sets the document format, message and entity ids,
 * card, box and attachment, persists the record, then sets the signature flag and the state chosen
 * by the subclass. prepareDoc does nothing here, and the entity manager is fetched from the
 * injected Persistence on every call.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos.Document;
import Diadoc.Api.Proto.Documents.DocumentProtos.RecipientResponseStatus;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;

import javax.inject.Inject;

public abstract class BaseDocCreatorDelegate implements DiadocDocCreatorDelegate {

    protected final OperatorEdm operatorEdm;
    @Inject
    protected Metadata metadata;

    @Inject
    protected Persistence persistence;

    protected BaseDocCreatorDelegate(OperatorEdm operatorEdm) {
        this.operatorEdm = operatorEdm;
    }

    @Override
    public EdmSending createInboundEdmSending(Document document, EdmDocumentFormat edmDocumentFormat, ThesisCardAttachment edmAttachment, Doc card) {
        // Single-document records always have type DOCUMENT and are never locked.
        EdmSending inboundEdmSending = metadata.create(EdmSending.class);
        inboundEdmSending.setEdmSendingType(EdmSendingType.DOCUMENT);
        inboundEdmSending.setEdmDocumentFormat(edmDocumentFormat);
        inboundEdmSending.setLocked(false);
        inboundEdmSending.setEdmMessageId(document.getMessageId());
        inboundEdmSending.setEdmEntityId(document.getEntityId());
        inboundEdmSending.setCard(card);
        inboundEdmSending.setBoxId(operatorEdm.getBoxId());
        inboundEdmSending.setEdmAttachment(edmAttachment);
        // The signature flag and state are set after persist; they are saved only as changes to
        // the now-managed entity.
        em().persist(inboundEdmSending);
        inboundEdmSending.setResponseSignatureRequired(isResponseSignatureRequired(document));
        inboundEdmSending.setEdmState(getEdmState(document, card));
        return inboundEdmSending;
    }

    protected abstract EdmState getEdmState(Document document, Doc card);

    @Override
    public void prepareDoc(Doc doc) {
    }

    /**
     * Gives true only when the status is present and equals WaitingForRecipientSignature; a
     * document without a status gives false.
     */
    protected boolean isResponseSignatureRequired(Document document) {
        return document.hasRecipientResponseStatus() &&
                RecipientResponseStatus.WaitingForRecipientSignature.equals(document.getRecipientResponseStatus());
    }

    protected EntityManager em() {
        return persistence.getEntityManager();
    }
}
