/*
 * Defines what each sending builder offers. addDocument appends one attachment built from an
 * EdmSending to a MessageToPost builder owned by the caller. The two flag methods say whether a
 * recipient-signature choice is offered and what it defaults to, and validateCardToSending vets a
 * card before it is sent.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.sending;

import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MessageToPost;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.SignedContent;

import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.workflow.core.entity.Card;

public interface DiadocDocBuilder {

    void addDocument(MessageToPost.Builder messageBuilder,
                     EdmSending edmSending,
                     String fileName,
                     SignedContent.Builder signedContentBuilder);

    boolean isResponseSignatureRequiredAvailable();

    boolean getDefaultResponseSignatureRequiredValue();

    /**
     * @return null - если карта может быть отправлена, текст ошибки иначе
     */
    String validateCardToSending(Card card);
}
