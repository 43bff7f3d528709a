/*
 * Links a revised correction document to the documents before it. If the document names an earlier
 * correction, that correction is looked up for the same contractor and its original and revised
 * links are copied over; otherwise the parent's lookup runs. The correction found also gets a
 * document relation, added after the parent's relations.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.thesis.core.entity.AccountDoc;

import java.util.UUID;

public abstract class FormalizedRevisedCorrectionAccountDocImportProcessor
        extends FormalizedCorrectionAccountDocImportProcessor {

    @Override
    protected void setOriginalDocInfoLinks(AccountDoc accountDoc) {
        // Without a contractor nothing is looked up, so all links stay unset.
        if (accountDoc.getContractor() != null) {
            if (accountDoc.getOriginalCorrectionDocNo() != null) {
                AccountDoc originalCorrectionDoc = diadocOriginalDocWorker.getOriginalCorrectionDoc(
                        getOriginalCorrectionDocDocKindId(), false, accountDoc.getContractor().getId(),
                        accountDoc.getOriginalDocNo(), accountDoc.getOriginalDocDate(),
                        accountDoc.getOriginalRevisedDocNo(), accountDoc.getOriginalRevisedDocDate(),
                        accountDoc.getOriginalCorrectionDocNo(), accountDoc.getOriginalCorrectionDocDate(),
                        null, null, null);
                // On a match the parent lookup is skipped, so the revised and original links come
                // from the stored correction rather than from a new search by number and date.
                if (originalCorrectionDoc != null) {
                    accountDoc.setOriginalCorrectionDoc(originalCorrectionDoc);
                    accountDoc.setOriginalRevisedDoc(originalCorrectionDoc.getOriginalRevisedDoc());
                    accountDoc.setOriginalDoc(originalCorrectionDoc.getOriginalDoc());
                    return;
                }
            }
            super.setOriginalDocInfoLinks(accountDoc);
        }
    }

    protected abstract UUID getOriginalCorrectionDocDocKindId();

    @Override
    protected void setOriginalDocInfoRelations(AccountDoc accountDoc) {
        super.setOriginalDocInfoRelations(accountDoc);
        if (accountDoc.getOriginalCorrectionDoc() != null) {
            setDocRelation(accountDoc, accountDoc.getOriginalCorrectionDoc());
        }
    }
}
