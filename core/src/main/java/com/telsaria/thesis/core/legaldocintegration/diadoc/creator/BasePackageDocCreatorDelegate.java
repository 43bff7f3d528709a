/*
 * Shared base for delegates that handle a package of Diadoc documents arriving in one message.
 * isPackageDocumentToCreate accepts the package only if every attached document passes the
 * subclass check; the first rejected one is logged with its metadata fields and stops the check.
 * createInboundEdmSending then builds one PACKAGE EdmSending for the whole message and persists
 * it. The record's lock flag comes from the message lock mode, and its signature flag is true if
 * any attached document awaits the recipient's signature. preparePackageDoc does nothing here.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos.Document;
import Diadoc.Api.Proto.Documents.DocumentProtos.RecipientResponseStatus;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos;
import Diadoc.Api.Proto.LockModeProtos;

import com.google.common.collect.Maps;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.MessageInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BasePackageDocCreatorDelegate implements DiadocPackageDocCreatorDelegate {

    /**
     * Logger is named after the runtime subclass, not this base class.
     */
    protected Log log = LogFactory.getLog(getClass());

    protected final OperatorEdm operatorEdm;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Persistence persistence;

    protected BasePackageDocCreatorDelegate(OperatorEdm operatorEdm) {
        this.operatorEdm = operatorEdm;
    }

    @Override
    public boolean isPackageDocumentToCreate(MessageInfo messageInfo, List<Document> attachedDocuments) throws IOException {
        // An empty list returns true, so a package with no attached documents counts as one to
        // create.
        for (Document attachedDocument : attachedDocuments) {
            if (!isDocumentToCreate(messageInfo, attachedDocument)) {
                // The metadata map is built only for the log line, when a document is rejected.
                Map<String, String> fields = getFields(attachedDocument);
                String fileName = fields.get("FileName");
                String docNumber = fields.get("DocumentNumber");
                String docDate = fields.get("DocumentDate");
                // Missing metadata keys appear as 'null' in the message.
                log.info(String.format("%s document '%s' with number '%s' from '%s' has not been created for package of documents by message '%s'",
                        attachedDocument.getTypeNamedId(),
                        fileName,
                        docNumber,
                        docDate,
                        messageInfo.getMessageId()));
                return false;
            }
        }
        return true;
    }

    protected abstract boolean isDocumentToCreate(MessageInfo messageInfo, Document document);

    /**
     * Turns the document's metadata items into a key-value map; if a key repeats, the last item's
     * value wins.
     */
    protected Map<String, String> getFields(Document document) {
        Map<String, String> fields = Maps.newHashMap();
        for (DiadocMessage_PostApiProtos.MetadataItem metadataItem : document.getMetadataList()) {
            fields.put(metadataItem.getKey(), metadataItem.getValue());
        }
        return fields;
    }

    @Override
    public EdmSending createInboundEdmSending(MessageInfo messageInfo, List<Document> attachedDocuments, PackageDoc createdDoc) {
        EdmSending inboundEdmSending = metadata.create(EdmSending.class);
        inboundEdmSending.setEdmSendingType(EdmSendingType.PACKAGE);
        // Locked only when the message lock mode is Full; any other mode, or none, gives false.
        inboundEdmSending.setLocked(LockModeProtos.LockMode.Full.equals(messageInfo.getLockMode()));
        inboundEdmSending.setEdmMessageId(messageInfo.getMessageId());
        // A package record is keyed by message id only; it has no single entity id.
        inboundEdmSending.setEdmEntityId(null);
        // Unlike the single-document delegate, the state and signature flag are set before
        // persist.
        inboundEdmSending.setEdmState(getEdmState(messageInfo, attachedDocuments, createdDoc));
        inboundEdmSending.setCard(createdDoc);
        inboundEdmSending.setBoxId(operatorEdm.getBoxId());
        inboundEdmSending.setResponseSignatureRequired(isResponseSignatureRequired(attachedDocuments));
        em().persist(inboundEdmSending);
        return inboundEdmSending;
    }

    protected abstract EdmState getEdmState(MessageInfo messageInfo, List<Document> attachedDocuments, PackageDoc createdDoc);

    /**
     * True as soon as one attached document waits for the recipient's signature; an empty list
     * gives false.
     */
    protected boolean isResponseSignatureRequired(List<Document> attachedDocuments) {
        for (Document attachedDocument : attachedDocuments) {
            if (isResponseSignatureRequired(attachedDocument)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isResponseSignatureRequired(Document document) {
        // Same rule as for single documents: the status must be present and equal
        // WaitingForRecipientSignature.
        return document.hasRecipientResponseStatus() &&
                RecipientResponseStatus.WaitingForRecipientSignature.equals(document.getRecipientResponseStatus());
    }

    @Override
    public void preparePackageDoc(PackageDoc doc) {
    }

    protected EntityManager em() {
        return persistence.getEntityManager();
    }
}
