/*
 * Links a correction document to the documents it corrects. It first looks for a revised document
 * by the parsed revision number; when one is found, it takes both the revised document and that
 * document's original. Otherwise it falls back to the original document alone. Subclasses supply
 * the two kind ids used in these lookups. A relation is then stored for each link that was set, so
 * a document gets at most two.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.thesis.core.entity.AccountDoc;

import java.util.UUID;

public abstract class FormalizedCorrectionAccountDocImportProcessor extends FormalizedAccountDocImportProcessor {

    @Override
    protected void setOriginalDocInfoLinks(AccountDoc accountDoc) {
        // Both lookups are keyed by the contractor id, so nothing is linked when no contractor was
        // found.
        if (accountDoc.getContractor() != null) {
            AccountDoc originalDoc = null;

            // The revised lookup is attempted only when a revision number was parsed. If it finds
            // nothing, the code falls through to the plain original lookup.
            if (accountDoc.getOriginalRevisedDocNo() != null) {

                originalDoc = diadocOriginalDocWorker.getOriginalRevisedDoc(getOriginalRevisedDocDocKindId(), false,
                        accountDoc.getContractor().getId(), accountDoc.getOriginalDocNo(), accountDoc.getOriginalDocDate(),
                        accountDoc.getOriginalRevisedDocNo(), accountDoc.getOriginalRevisedDocDate(),
                                null, null, null);

                if (originalDoc != null) {
                    accountDoc.setOriginalRevisedDoc(originalDoc);
                    // The original document is taken from the revised document rather than looked
                    // up separately.
                    accountDoc.setOriginalDoc(originalDoc.getOriginalDoc());

                    return;
                }
            }

            originalDoc = diadocOriginalDocWorker.getOriginalDoc(getOriginalDocDocKindId(), false,
                    accountDoc.getContractor().getId(), accountDoc.getOriginalDocNo(), accountDoc.getOriginalDocDate()
                    , null, null, null);

            if (originalDoc != null) {
                accountDoc.setOriginalDoc(originalDoc);
            }
        }
    }

    protected abstract UUID getOriginalDocDocKindId();

    protected abstract UUID getOriginalRevisedDocDocKindId();

    @Override
    protected void setOriginalDocInfoRelations(AccountDoc accountDoc) {
        if (accountDoc.getOriginalDoc() != null) {
            setDocRelation(accountDoc, accountDoc.getOriginalDoc());
        }

        if (accountDoc.getOriginalRevisedDoc() != null) {
            setDocRelation(accountDoc, accountDoc.getOriginalRevisedDoc());
        }
    }
}
