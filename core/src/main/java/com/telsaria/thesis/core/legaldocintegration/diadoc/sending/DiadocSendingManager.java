/*
 * Builds the outgoing message for one card. createCardSendingMessageBuilder addresses it from the
 * subscriber's operator box to the subscriber's own box. addDocumentToCardSendingMessageBuilder
 * picks a builder for the card and has it append the attachment. createCardSendingMessage runs
 * both steps and then builds the message. The builder is chosen by matching the Doc's kind against
 * all DiadocTypedDocBuilder beans, with the injected nonformalized builder as the fallback.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.sending;

import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MessageToPost;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.SignedContent;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(DiadocSendingManager.NAME)
public class DiadocSendingManager {

    public static final String NAME = "ts_DiadocSendingManager";

    /**
     * Fallback returned for cards that are not Docs, for Docs without a kind, and for kinds that
     * no typed builder claims.
     */
    @Inject
    protected DiadocNonformalizedDocumentBuilder nonformalizedDocumentBuilder;

    public DiadocSendingManager() {
    }

    public MessageToPost createCardSendingMessage(EdmSending edmSending,
                                                  SubscriberEdm subscriber,
                                                  String fileName,
                                                  SignedContent.Builder signedContentBuilder) {

        MessageToPost.Builder messageBuilder = createCardSendingMessageBuilder(subscriber);
        addDocumentToCardSendingMessageBuilder(messageBuilder, edmSending, fileName, signedContentBuilder);

        return messageBuilder.build();
    }

    /**
     * Sets only the two box ids; attachments are appended to the same builder afterwards.
     */
    public MessageToPost.Builder createCardSendingMessageBuilder(SubscriberEdm subscriber) {
        return MessageToPost.newBuilder()
                .setFromBoxId(subscriber.getOperatorEdm().getBoxId())
                .setToBoxId(subscriber.getBoxId());
    }

    public void addDocumentToCardSendingMessageBuilder(MessageToPost.Builder messageBuilder,
                                                       EdmSending edmSending,
                                                       String fileName,
                                                       SignedContent.Builder signedContentBuilder) {

        // The builder is chosen from the same card it then reads, which keeps the Doc cast inside
        // the typed builders valid.
        final DiadocDocBuilder diadocDocBuilder = getDiadocDocBuilder(edmSending.getCard());
        diadocDocBuilder.addDocument(messageBuilder, edmSending, fileName, signedContentBuilder);
    }


    public DiadocDocBuilder getDiadocDocBuilder(Card card) {
        if (card instanceof Doc) {
            final DocKind docKind = ((Doc) card).getDocKind();
            // This null check protects the typed builders, whose isApplicableTo calls
            // docKind.getId() without checking for null.
            if (docKind != null) {
                // The beans are fetched again on every call. If two builders claim the same kind,
                // the one the map iteration reaches first is returned.
                final Map<String, DiadocTypedDocBuilder> builderMap = AppBeans.getAll(DiadocTypedDocBuilder.class);
                for (DiadocTypedDocBuilder typedDocBuilder : builderMap.values()) {
                    if (typedDocBuilder.isApplicableTo(docKind)) {
                        return typedDocBuilder;
                    }
                }
            }
        }
        return nonformalizedDocumentBuilder;
    }
}
