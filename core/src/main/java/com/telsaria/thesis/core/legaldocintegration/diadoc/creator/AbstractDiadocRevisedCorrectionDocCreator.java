/*
 * Creates revised correction documents. Beyond the original-document fields, it reads the number
 * and date of the correction being revised from the Diadoc metadata, finds that earlier correction
 * card and links the new card to it. To find it, it first tries each initial document id of the
 * Diadoc document with the operator's box, then searches by contractor, numbers and dates alone.
 * When no earlier correction is found, the parent's linking runs instead. Subclasses supply the
 * doc kind id used to search for correction cards.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.DocumentIdProtos;
import Diadoc.Api.Proto.Documents.DocumentProtos;

import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public abstract  class AbstractDiadocRevisedCorrectionDocCreator extends AbstractDiadocCorrectionDocCreator {

    /**
     * The contractorsCache passed here may be the map shared by a package creator.
     */
    public AbstractDiadocRevisedCorrectionDocCreator(DiadocDocCreatorDelegate delegate, TsDiadocApi diadocApi, OperatorEdm operatorEdm, Map<String, Contractor> contractorsCache) {
        super(delegate, diadocApi, operatorEdm, contractorsCache);
    }

    /**
     * Doc kind of the correction cards that a revision may refer to; used in both lookups below.
     */
    protected abstract UUID getOriginalCorrectionDocDocKindId();

    @Override
    protected void setOriginalDocInfoProperties(Doc doc, DocumentProtos.Document document, Map<String, String> fields) {
        // The cast requires the created doc to be an AccountDoc. Blank metadata values are
        // skipped, so the stored correction number and date stay unset.
        AccountDoc accountDoc = (AccountDoc) doc;

        String originalDocumentCorrectionNumber = fields.get("OriginalDocumentCorrectionNumber");
        String originalDocumentCorrectionDate = fields.get("OriginalDocumentCorrectionDate");
        if (StringUtils.isNotBlank(originalDocumentCorrectionNumber)) {
            accountDoc.setOriginalCorrectionDocNo(getNumberValue(originalDocumentCorrectionNumber));
        }
        if (StringUtils.isNotBlank(originalDocumentCorrectionDate)) {
            accountDoc.setOriginalCorrectionDocDate(parseDate(originalDocumentCorrectionDate));
        }
        // The parent runs after the correction fields are set, so it also fills the original and
        // revised document fields used by the lookups.
        super.setOriginalDocInfoProperties(doc, document, fields);
    }

    @Override
    protected void setOriginalDocInfoLinks(AccountDoc accountDoc, DocumentProtos.Document document, boolean withEdmSending) {
        // Without a contractor no lookup is attempted and the parent is not called either.
        if (accountDoc.getContractor() == null) {
            return;
        }

        // The correction number gates the search; with no number the parent's linking handles the
        // document.
        if (accountDoc.getOriginalCorrectionDocNo() != null) {
            AccountDoc originalCorrectionDoc = null;

            if (withEdmSending && document.getInitialDocumentIdsList() != null) {
                // The first initial document id that yields a match ends the loop.
                for (DocumentIdProtos.DocumentId initialDocId : document.getInitialDocumentIdsList()) {
                    originalCorrectionDoc = diadocOriginalDocWorker.getOriginalCorrectionDoc(
                            getOriginalCorrectionDocDocKindId(),
                            true,
                            accountDoc.getContractor().getId(),
                            accountDoc.getOriginalDocNo(),
                            accountDoc.getOriginalDocDate(),
                            accountDoc.getOriginalRevisedDocNo(),
                            accountDoc.getOriginalRevisedDocDate(),
                            accountDoc.getOriginalCorrectionDocNo(),
                            accountDoc.getOriginalCorrectionDocDate(),
                            operatorEdm.getBoxId(),
                            initialDocId.getMessageId(),
                            initialDocId.getEntityId());
                    if (originalCorrectionDoc != null) {
                        break;
                    }
                }
            }

            // Fallback search with no box, message or entity id, matching only on contractor,
            // kind, numbers and dates.
            if (originalCorrectionDoc == null) {
                originalCorrectionDoc = diadocOriginalDocWorker.getOriginalCorrectionDoc(
                        getOriginalCorrectionDocDocKindId(),
                        true,
                        accountDoc.getContractor().getId(),
                        accountDoc.getOriginalDocNo(),
                        accountDoc.getOriginalDocDate(),
                        accountDoc.getOriginalRevisedDocNo(),
                        accountDoc.getOriginalRevisedDocDate(),
                        accountDoc.getOriginalCorrectionDocNo(),
                        accountDoc.getOriginalCorrectionDocDate(),
                        null, null, null);
            }

            // A found correction also supplies the revised and original documents, and the method
            // returns without calling the parent.
            if (originalCorrectionDoc != null) {
                accountDoc.setOriginalCorrectionDoc(originalCorrectionDoc);
                accountDoc.setOriginalRevisedDoc(originalCorrectionDoc.getOriginalRevisedDoc());
                accountDoc.setOriginalDoc(originalCorrectionDoc.getOriginalDoc());
                return;
            }
        }

        // The parent is always called with withEdmSending false here, whatever value was passed
        // in.
        super.setOriginalDocInfoLinks(accountDoc, document, false);
    }

    @Override
    protected void setOriginalDocInfoRelations(AccountDoc accountDoc) {
        // The parent's relations come first; then one relation from this document to its earlier
        // correction is added when that link is set.
        super.setOriginalDocInfoRelations(accountDoc);
        if (accountDoc.getOriginalCorrectionDoc() != null) {
            setDocRelation(accountDoc, accountDoc.getOriginalCorrectionDoc());
        }
    }
}
