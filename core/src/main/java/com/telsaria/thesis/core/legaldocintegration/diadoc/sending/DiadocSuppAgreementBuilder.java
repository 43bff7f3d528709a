/*
 * Maps a Doc whose kind id equals SUPP_AGREEMENT_DOC_KIND_ID to a
 * SupplementaryAgreementAttachment. It adds the optional total and, when the parent card is a
 * Contract, that contract's number and date, fetched through the same base-class helpers.
 * validateCardToSending refuses cards whose parent is not a Contract with a localized message, so
 * a card that passes it gets the contract fields.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.sending;

import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MessageToPost;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.SignedContent;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.SupplementaryAgreementAttachment;

import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.workflow.core.entity.Card;

import java.util.UUID;

import javax.annotation.ManagedBean;

@ManagedBean(DiadocSuppAgreementBuilder.NAME)
public class DiadocSuppAgreementBuilder extends DiadocBaseTypedDocBuilder {

    public static final String NAME = "ts_DiadocSuppAgreementBuilder";

    private static final UUID SUPP_AGREEMENT_DOC_KIND_ID = UUID.fromString("3c59f74c-fe98-11e2-9e49-a30cc182d375");

    @Override
    public boolean isApplicableTo(DocKind docKind) {
        return SUPP_AGREEMENT_DOC_KIND_ID.equals(docKind.getId());
    }

    @Override
    public void addDocument(MessageToPost.Builder messageBuilder,
                            EdmSending edmSending,
                            String fileName,
                            SignedContent.Builder signedContentBuilder) {

        // The cast requires a Doc card; any other card type throws ClassCastException.
        Doc doc = (Doc) edmSending.getCard();
        SupplementaryAgreementAttachment.Builder builder = SupplementaryAgreementAttachment.newBuilder()
                .setDocumentNumber(getDocumentNumber(doc))
                .setDocumentDate(getDocumentDate(doc))
                .setFileName(fileName)
                .setCustomDocumentId(doc.getId().toString())
                .setSignedContent(signedContentBuilder);

        if (doc.getAmount() != null) {
            builder.setTotal(doc.getAmount().toString());
        }

        // A parent that is null or not a Contract is skipped here instead of failing, which leaves
        // the contract fields unset; validateCardToSending is where that case is refused.
        Card parentCard = doc.getParentCard();
        if (parentCard instanceof Contract) {
            Contract contract = ((Contract) parentCard);
            // Passing a Contract to getDocumentNumber(Doc) compiles only because Contract is a
            // Doc, so the parent goes through the same helper lookups.
            builder.setContractNumber(getDocumentNumber(contract));
            builder.setContractDate(getDocumentDate(contract));
        }

        messageBuilder.addSupplementaryAgreements(builder.build());
    }

    /**
     * Returns the text stored under key parentCardMustBeContract for this class. A null parent
     * fails instanceof and is refused as well.
     */
    @Override
    public String validateCardToSending(Card card) {
        if (!(card.getParentCard() instanceof Contract)) {
            return messages.getMessage(getClass(), "parentCardMustBeContract");
        }
        return null;
    }

    /**
     * The signature option is hidden from the user but defaults to true, and the attachment never
     * carries the flag.
     */
    @Override
    public boolean isResponseSignatureRequiredAvailable() {
        return false;
    }

    @Override
    public boolean getDefaultResponseSignatureRequiredValue() {
        return true;
    }
}
