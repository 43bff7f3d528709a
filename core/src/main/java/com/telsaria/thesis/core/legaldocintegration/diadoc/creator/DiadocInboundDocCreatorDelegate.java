/*
 * Delegate for inbound documents: it accepts a document only when its recipient response status is
 * RecipientResponseStatusNotAcceptable or WaitingForRecipientSignature. Every card it handles is
 * marked INCOME, and every sending record it builds gets state INBOUND_FRESH.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos.Document;
import Diadoc.Api.Proto.Documents.DocumentProtos.RecipientResponseStatus;

import com.google.common.collect.Lists;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.core.enums.EdmState;

import java.util.List;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

@Scope("prototype")
@ManagedBean(DiadocInboundDocCreatorDelegate.NAME)
public class DiadocInboundDocCreatorDelegate extends BaseDocCreatorDelegate {

    public static final String NAME = "ts_DiadocInboundDocCreatorDelegate";

    public DiadocInboundDocCreatorDelegate(OperatorEdm operatorEdm) {
        super(operatorEdm);
    }

    @Override
    public boolean isDocumentToCreate(Document document) {
        return isInboundDocToCreate(document);
    }

    protected boolean isInboundDocToCreate(Document document) {
        // A document without a recipient response status is never created.
        return document.hasRecipientResponseStatus() && getRecipientResponseStatusToCreateDoc().contains(document.getRecipientResponseStatus());
    }

    /**
     * A new list is built on each call; subclasses override this to change which statuses lead to
     * a card.
     */
    protected List<RecipientResponseStatus> getRecipientResponseStatusToCreateDoc() {
        return Lists.newArrayList(RecipientResponseStatus.RecipientResponseStatusNotAcceptable,
                RecipientResponseStatus.WaitingForRecipientSignature);
    }

    @Override
    public DocOfficeDocKind getDocOfficeDocKind(Document document, Doc createdDoc) {
        // Always INCOME, regardless of the document or card.
        return DocOfficeDocKind.INCOME;
    }

    @Override
    protected EdmState getEdmState(Document document, Doc doc) {
        // Every inbound sending starts as INBOUND_FRESH.
        return EdmState.INBOUND_FRESH;
    }
}
