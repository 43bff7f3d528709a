/*
 * Maps a Doc of kind ACCOUNT_DOC_WAYBILL_DOC_KIND_ID to a BasicDocumentAttachment in the message's
 * Torg12 list, with total and VAT added when present.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.sending;

import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.BasicDocumentAttachment;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MessageToPost;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.SignedContent;

import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.EdmSending;

import javax.annotation.ManagedBean;

@ManagedBean(DiadocWaybillBuilder.NAME)
public class DiadocWaybillBuilder extends DiadocBaseTypedDocBuilder {

    public static final String NAME = "ts_DiadocWaybillBuilder";

    @Override
    public boolean isApplicableTo(DocKind docKind) {
        return LegalDocConstants.ACCOUNT_DOC_WAYBILL_DOC_KIND_ID.equals(docKind.getId());
    }

    @Override
    public void addDocument(MessageToPost.Builder messageBuilder,
                            EdmSending edmSending,
                            String fileName,
                            SignedContent.Builder signedContentBuilder) {

        // The cast requires a Doc card; any other card type throws ClassCastException.
        Doc doc = (Doc) edmSending.getCard();
        // Same attachment type as the bill builder, but it goes into a different list, and no
        // recipient-signature flag is set.
        BasicDocumentAttachment.Builder builder = BasicDocumentAttachment.newBuilder()
                .setDocumentNumber(getDocumentNumber(doc))
                .setDocumentDate(getDocumentDate(doc))
                .setFileName(fileName)
                .setCustomDocumentId(doc.getId().toString())
                .setSignedContent(signedContentBuilder);

        // A null amount or VAT amount leaves that field unset instead of failing on toString.
        if (doc.getAmount() != null) {
            builder.setTotal(doc.getAmount().toString());
        }

        if (doc.getVatAmount() != null) {
            builder.setVat(doc.getVatAmount().toString());
        }

        messageBuilder.addTorg12Documents(builder.build());
    }

    /**
     * The option is not offered to the user yet defaults to true, and addDocument does not read
     * the sending's flag.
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
