/*
 * Lets each document creator share its direction-specific steps: whether a document gets a card,
 * the office doc kind, building the EdmSending record, and preparing the card.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos.Document;

import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;

public interface DiadocDocCreatorDelegate {

    boolean isDocumentToCreate(Document document);

    DocOfficeDocKind getDocOfficeDocKind(Document document, Doc createdDoc);

    EdmSending createInboundEdmSending(Document document, EdmDocumentFormat edmDocumentFormat, ThesisCardAttachment edmAttachment, Doc outboundDoc);

    void prepareDoc(Doc card);
}
