/*
 * Shared base for the kind-specific builders. It injects the document-data helper and the message
 * bundle, and exposes number and date lookups that subclasses call on their own Doc; the
 * supplementary-agreement builder also calls them on its parent contract. validateCardToSending
 * accepts every card unless a subclass overrides it.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.sending;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocDocumentDataHelper;
import com.telsaria.workflow.core.entity.Card;

import javax.inject.Inject;

public abstract class DiadocBaseTypedDocBuilder implements DiadocTypedDocBuilder {

    @Inject
    protected TsDiadocDocumentDataHelper diadocDocumentDataHelper;

    @Inject
    protected Messages messages;

    protected String getDocumentNumber(Doc doc) {
        return diadocDocumentDataHelper.getOutcomeDocNumber(doc);
    }

    protected String getDocumentDate(Doc doc) {
        return diadocDocumentDataHelper.getOutcomeDocDate(doc);
    }

    /**
     * Null means there is no objection, so subclasses that don't override this accept any card.
     */
    @Override
    public String validateCardToSending(Card card) {
        return null;
    }
}
