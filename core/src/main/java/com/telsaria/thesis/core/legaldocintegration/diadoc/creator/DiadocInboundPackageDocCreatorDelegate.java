/*
 * Creates inbound package documents for one EDM operator, as a prototype-scoped bean. A Diadoc
 * document is accepted only when it carries a recipient response status from a fixed pair. Every
 * package doc it handles gets the INBOUND_FRESH state, whatever the message or source documents
 * are.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.Documents.DocumentProtos.Document;

import com.google.common.collect.Lists;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.MessageInfo;

import java.util.List;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

@Scope("prototype")
@ManagedBean(DiadocInboundPackageDocCreatorDelegate.NAME)
public class DiadocInboundPackageDocCreatorDelegate extends BasePackageDocCreatorDelegate {

    public static final String NAME = "ts_DiadocInboundPackageDocCreatorDelegate";

    public DiadocInboundPackageDocCreatorDelegate(OperatorEdm operatorEdm) {
        super(operatorEdm);
    }

    @Override
    protected boolean isDocumentToCreate(MessageInfo message, Document document) {
        return isInboundDocToCreate(document);
    }

    protected boolean isInboundDocToCreate(Document document) {
        // The presence check runs first, so the status is never read from a document that has
        // none. For example, a document with WaitingForRecipientSignature passes, and a document
        // with no status field is rejected.
        return document.hasRecipientResponseStatus()
                && getRecipientResponseStatusToCreateDoc().contains(document.getRecipientResponseStatus());
    }

    /**
     * This builds a new list on every call and is protected, so a subclass can override it to
     * change the accepted statuses. Here the contains check matches only these two values.
     */
    protected List<DocumentProtos.RecipientResponseStatus> getRecipientResponseStatusToCreateDoc() {
        return Lists.newArrayList(DocumentProtos.RecipientResponseStatus.RecipientResponseStatusNotAcceptable,
                DocumentProtos.RecipientResponseStatus.WaitingForRecipientSignature);
    }

    @Override
    protected EdmState getEdmState(MessageInfo message, List<Document> sourceDocuments, PackageDoc packageDoc) {
        return EdmState.INBOUND_FRESH;
    }
}
