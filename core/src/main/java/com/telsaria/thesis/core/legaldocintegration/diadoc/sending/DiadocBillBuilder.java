/*
 * Maps a Doc of kind ACCOUNT_DOC_BILL_DOC_KIND_ID to a BasicDocumentAttachment that goes into the
 * message's proforma-invoice list, with total and VAT taken from the Doc's amounts when they are
 * present.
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

@ManagedBean(DiadocBillBuilder.NAME)
public class DiadocBillBuilder extends DiadocBaseTypedDocBuilder {

    public static final String NAME = "ts_DiadocBillBuilder";

    @Override
    public boolean isApplicableTo(DocKind docKind) {
        return LegalDocConstants.ACCOUNT_DOC_BILL_DOC_KIND_ID.equals(docKind.getId());
    }

    @Override
    public void addDocument(MessageToPost.Builder messageBuilder,
                            EdmSending edmSending,
                            String fileName,
                            SignedContent.Builder signedContentBuilder) {

        // The cast requires a Doc card; a card of any other type throws ClassCastException.
        final Doc doc = ((Doc) edmSending.getCard());

        // No recipient-signature flag is set on this attachment, so the sending's flag is not
        // carried over for this type.
        BasicDocumentAttachment.Builder builder = BasicDocumentAttachment.newBuilder()
                .setDocumentNumber(getDocumentNumber(doc))
                .setDocumentDate(getDocumentDate(doc))
                .setFileName(fileName)
                .setCustomDocumentId(doc.getId().toString())
                .setSignedContent(signedContentBuilder);

        // A null amount or VAT amount leaves that field unset rather than failing on toString.
        if (doc.getAmount() != null) {
            builder.setTotal(doc.getAmount().toString());
        }

        if (doc.getVatAmount() != null) {
            builder.setVat(doc.getVatAmount().toString());
        }

        // The attachment goes into the proforma-invoice list. The waybill builder fills the same
        // attachment type but puts it into a different list.
        messageBuilder.addProformaInvoices(builder.build());
    }

    /**
     * The recipient-signature option is neither offered to the user nor required by default.
     */
    @Override
    public boolean isResponseSignatureRequiredAvailable() {
        return false;
    }

    @Override
    public boolean getDefaultResponseSignatureRequiredValue() {
        return false;
    }
}
