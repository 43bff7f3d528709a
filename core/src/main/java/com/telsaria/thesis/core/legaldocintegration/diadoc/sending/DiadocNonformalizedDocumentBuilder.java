/*
 * Fallback builder that wraps any card, Doc or not, as a NonformalizedAttachment in the outgoing
 * message. DiadocSendingManager returns it when no kind-specific builder matches. It never rejects
 * a card, and it lets the user decide whether the recipient must sign, defaulting to not required.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.sending;

import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MessageToPost;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.NonformalizedAttachment;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.SignedContent;

import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocDocumentDataHelper;
import com.telsaria.workflow.core.entity.Card;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(DiadocNonformalizedDocumentBuilder.NAME)
public class DiadocNonformalizedDocumentBuilder implements DiadocDocBuilder {

    public static final String NAME = "ts_DiadocNonformalizedDocumentBuilder";

    @Inject
    protected TsDiadocDocumentDataHelper diadocDocumentDataHelper;

    @Override
    public void addDocument(MessageToPost.Builder messageBuilder,
                            EdmSending edmSending,
                            String fileName,
                            SignedContent.Builder signedContentBuilder) {

        // No cast here, because this builder must also accept cards that are not Docs.
        TsCard card = edmSending.getCard();
        NonformalizedAttachment.Builder builder = NonformalizedAttachment.newBuilder();
        // Only Docs get a number and date. Other cards are sent with just the file name, card id,
        // signed content and signature flag.
        if (card instanceof Doc) {
            Doc doc = (Doc) card;
            builder.setDocumentNumber(diadocDocumentDataHelper.getOutcomeDocNumber(doc));
            builder.setDocumentDate(diadocDocumentDataHelper.getOutcomeDocDate(doc));
        }
        NonformalizedAttachment nonFormalizedAttachment = builder
                .setFileName(fileName)
                .setCustomDocumentId(card.getId().toString())
                .setSignedContent(signedContentBuilder)
                .setNeedRecipientSignature(edmSending.getResponseSignatureRequired())
                .build();

        messageBuilder.addNonformalizedDocuments(nonFormalizedAttachment);
    }

    /**
     * The flag is offered and defaults to false, and addDocument copies the sending's chosen value
     * into the attachment.
     */
    @Override
    public boolean isResponseSignatureRequiredAvailable() {
        return true;
    }

    @Override
    public boolean getDefaultResponseSignatureRequiredValue() {
        return false;
    }

    @Override
    public String validateCardToSending(Card card) {
        return null;
    }
}
