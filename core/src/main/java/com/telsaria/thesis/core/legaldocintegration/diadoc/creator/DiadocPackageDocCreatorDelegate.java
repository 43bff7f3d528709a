/*
 * Contract for the package-specific decisions: whether a message's documents should become a
 * package at all, how the inbound EDM sending is built, whether a response signature is needed per
 * document, and preparing the PackageDoc.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos.Document;

import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.MessageInfo;

import java.io.IOException;
import java.util.List;

public interface DiadocPackageDocCreatorDelegate {

    boolean isPackageDocumentToCreate(MessageInfo message, List<Document> documents) throws IOException;

    EdmSending createInboundEdmSending(MessageInfo message, List<Document> documents, PackageDoc packageDoc);

    boolean isResponseSignatureRequired(Document document);

    void preparePackageDoc(PackageDoc packageDoc);
}
