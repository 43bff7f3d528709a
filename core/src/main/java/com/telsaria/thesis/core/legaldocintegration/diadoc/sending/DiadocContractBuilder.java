/*
 * Maps a Doc whose kind id equals CONTRACT_DOCKIND_ID to a ContractAttachment in the message's
 * contract list. The Doc's amount, when present, is sent as the contract price, and no VAT is
 * sent.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.sending;

import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.ContractAttachment;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MessageToPost;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.SignedContent;

import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.EdmSending;

import java.util.UUID;

import javax.annotation.ManagedBean;

@ManagedBean(DiadocContractBuilder.NAME)
public class DiadocContractBuilder extends DiadocBaseTypedDocBuilder {

    public static final String NAME = "ts_DiadocContractBuilder";

    /**
     * Fixed kind id that isApplicableTo compares with equals; a DocKind with a null id never
     * matches.
     */
    private static final UUID CONTRACT_DOCKIND_ID = UUID.fromString("9cd678e3-7978-4f53-a503-a36bce3a76d6");

    @Override
    public boolean isApplicableTo(DocKind docKind) {
        return CONTRACT_DOCKIND_ID.equals(docKind.getId());
    }

    @Override
    public void addDocument(MessageToPost.Builder messageBuilder,
                            EdmSending edmSending,
                            String fileName,
                            SignedContent.Builder signedContentBuilder) {

        // The cast requires a Doc card; any other card type throws ClassCastException here.
        Doc doc = (Doc) edmSending.getCard();
        ContractAttachment.Builder builder = ContractAttachment.newBuilder()
                .setDocumentNumber(getDocumentNumber(doc))
                .setDocumentDate(getDocumentDate(doc))
                .setFileName(fileName)
                .setCustomDocumentId(doc.getId().toString())
                .setSignedContent(signedContentBuilder);

        // For contracts the amount fills the contract price rather than a total, and it is skipped
        // when null.
        if (doc.getAmount() != null) {
            builder.setContractPrice(doc.getAmount().toString());
        }

        messageBuilder.addContracts(builder.build());
    }

    /**
     * The option is not offered to the user, yet its default is true. addDocument never reads the
     * sending's flag for this type.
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
