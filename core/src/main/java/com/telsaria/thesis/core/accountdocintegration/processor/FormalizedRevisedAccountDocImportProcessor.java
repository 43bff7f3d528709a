/*
 * Links a revised document to its original, found by contractor, original number and date under
 * the kind id the subclass supplies, and stores a relation to it when found.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.thesis.core.entity.AccountDoc;

import java.util.UUID;

public abstract class FormalizedRevisedAccountDocImportProcessor extends FormalizedAccountDocImportProcessor {

    @Override
    protected void setOriginalDocInfoLinks(AccountDoc accountDoc) {
        // Nothing is linked when no contractor was found, because the lookup is keyed by its id.
        if (accountDoc.getContractor() != null) {
            AccountDoc originalDoc = diadocOriginalDocWorker.getOriginalDoc(getOriginalDocDocKindId(), false,
                    accountDoc.getContractor().getId(), accountDoc.getOriginalDocNo(), accountDoc.getOriginalDocDate(), null, null, null);

            if (originalDoc != null) {
                accountDoc.setOriginalDoc(originalDoc);
            }
        }
    }

    protected abstract UUID getOriginalDocDocKindId();

    @Override
    protected void setOriginalDocInfoRelations(AccountDoc accountDoc) {
        if (accountDoc.getOriginalDoc() != null) {
            setDocRelation(accountDoc, accountDoc.getOriginalDoc());
        }
    }
}
