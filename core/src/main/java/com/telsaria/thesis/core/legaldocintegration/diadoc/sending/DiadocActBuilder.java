/*
 * Turns a Doc whose kind id equals LegalDocConstants.ACCOUNT_DOC_ACT_DOC_KIND_ID into an
 * AcceptanceCertificateAttachment and appends it to a MessageToPost builder the caller owns.
 * DiadocSendingManager picks this bean through isApplicableTo and then calls addDocument. The
 * number and date come from the helper lookups in DiadocBaseTypedDocBuilder.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.sending;

import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.AcceptanceCertificateAttachment;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MessageToPost;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.SignedContent;

import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.EdmSending;

import javax.annotation.ManagedBean;

@ManagedBean(DiadocActBuilder.NAME)
public class DiadocActBuilder extends DiadocBaseTypedDocBuilder {

    public static final String NAME = "ts_DiadocActBuilder";

    @Override
    public boolean isApplicableTo(DocKind docKind) {
        return LegalDocConstants.ACCOUNT_DOC_ACT_DOC_KIND_ID.equals(docKind.getId());
    }

    @Override
    public void addDocument(MessageToPost.Builder messageBuilder,
                            EdmSending edmSending,
                            String fileName,
                            SignedContent.Builder signedContentBuilder) {

        // The cast assumes the card is a Doc. DiadocSendingManager only selects typed builders for
        // Doc cards, and any other card here throws ClassCastException.
        final Doc doc = ((Doc) edmSending.getCard());

        // The card id becomes the custom document id, and the sending's response-signature flag is
        // copied into the attachment unchanged.
        AcceptanceCertificateAttachment.Builder builder = AcceptanceCertificateAttachment.newBuilder()
                .setDocumentNumber(getDocumentNumber(doc))
                .setDocumentDate(getDocumentDate(doc))
                .setFileName(fileName)
                .setCustomDocumentId(doc.getId().toString())
                .setSignedContent(signedContentBuilder)
                .setNeedRecipientSignature(edmSending.getResponseSignatureRequired());

        // Total and VAT are optional: a Doc without an amount leaves the field unset instead of
        // failing on toString of null.
        if (doc.getAmount() != null) {
            builder.setTotal(doc.getAmount().toString());
        }

        if (doc.getVatAmount() != null) {
            builder.setVat(doc.getVatAmount().toString());
        }

        messageBuilder.addAcceptanceCertificates(builder.build());
    }

    /**
     * Both flags are true, so the user is offered the recipient-signature choice and it starts as
     * required.
     */
    @Override
    public boolean isResponseSignatureRequiredAvailable() {
        return true;
    }

    @Override
    public boolean getDefaultResponseSignatureRequiredValue() {
        return true;
    }
}
