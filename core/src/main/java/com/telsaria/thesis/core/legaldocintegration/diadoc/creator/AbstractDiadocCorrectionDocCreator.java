/*
 * Builds a correction account document from Diadoc data. After the base properties are filled, it
 * reads increase and decrease totals and VAT from the data map, then the original document's
 * number and date and its revision's number and date. It then looks up and links the matching
 * revised and original documents through the injected worker, and adds relations to them.
 * Subclasses supply the document kind ids used by those lookups. Links must be set before
 * relations, since relations are built only from documents that linking attached.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.legaldocintegration.diadoc.DiadocOriginalDocWorker;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractDiadocCorrectionDocCreator extends AbstractDiadocDocCreator {
    /**
     * Used by every lookup in setOriginalDocInfoLinks, so it must be injected before setProperties
     * runs.
     */
    @Inject
    protected DiadocOriginalDocWorker diadocOriginalDocWorker;

    public AbstractDiadocCorrectionDocCreator(DiadocDocCreatorDelegate creatorDelegate, TsDiadocApi diadocApi, OperatorEdm operatorEdm, Map<String, Contractor> contractors) {
        super(creatorDelegate, diadocApi, operatorEdm, contractors);
    }

    @Override
    protected void setProperties(Doc doc, Diadoc.Api.Proto.Documents.DocumentProtos.Document document, Map<String, String> dataContent) {
        super.setProperties(doc, document, dataContent);
        // Runs after the base properties, so whatever they set, including any contractor, is
        // already on the document for the original-document lookups.
        setOriginalDocInfoProperties(doc, document, dataContent);
    }

    @Override
    protected void setAmountProperties(Doc doc, Diadoc.Api.Proto.Documents.DocumentProtos.Document document, Map<String, String> dataContent) {
        // The cast means this creator only works with AccountDoc instances; any other Doc throws
        // ClassCastException.
        AccountDoc accountDoc = (AccountDoc)doc;
        String totalInc = dataContent.get("CorrectionTotalInc");
        String totalDec = dataContent.get("CorrectionTotalDec");
        String vatInc = dataContent.get("CorrectionVatInc");
        String vatDec = dataContent.get("CorrectionVatDec");

        // A missing or blank key leaves the current amount as it is; a non-numeric value makes
        // BigDecimal throw NumberFormatException, for example "1200.50" becomes 1200.50 but "12,5"
        // fails.
        if (StringUtils.isNotBlank(totalInc)) {
            accountDoc.setAmountInc(new BigDecimal(totalInc));
        }
        if (StringUtils.isNotBlank(totalDec)) {
            accountDoc.setAmountDec(new BigDecimal(totalDec));
        }
        accountDoc.setCurrency(currency);

        // Either VAT field alone marks the document VAT-inclusive; with only CorrectionVatDec
        // "20", the flag becomes true, VatAmountDec becomes 20 and VatAmountInc is left untouched.
        if (StringUtils.isNotBlank(vatInc) || StringUtils.isNotBlank(vatDec)) {
            accountDoc.setVatInclusive(true);
            if(StringUtils.isNotBlank(vatInc))
                accountDoc.setVatAmountInc(new BigDecimal(vatInc));
            if (StringUtils.isNotBlank(vatDec))
                accountDoc.setVatAmountDec(new BigDecimal(vatDec));
        }
    }

    protected void setOriginalDocInfoProperties(Doc doc, Diadoc.Api.Proto.Documents.DocumentProtos.Document document, Map<String, String> dataContent) {
        AccountDoc accountDoc = (AccountDoc)doc;
        String originalDocumentNumber = dataContent.get("OriginalDocumentNumber");
        String originalDocumentDate = dataContent.get("OriginalDocumentDate");
        if (StringUtils.isNotBlank(originalDocumentNumber)) {
            // Blank values are skipped, so fields already on the document keep their earlier
            // values.
            accountDoc.setOriginalDocNo(getNumberValue(originalDocumentNumber));
        }
        if (StringUtils.isNotBlank(originalDocumentDate)) {
            accountDoc.setOriginalDocDate(parseDate(originalDocumentDate));
        }

        String originalDocumentRevisionNumber = dataContent.get("OriginalDocumentRevisionNumber");
        String originalDocumentRevisionDate = dataContent.get("OriginalDocumentRevisionDate");
        if (StringUtils.isNotBlank(originalDocumentRevisionNumber)) {
            accountDoc.setOriginalRevisedDocNo(getNumberValue(originalDocumentRevisionNumber));
        }
        if (StringUtils.isNotBlank(originalDocumentRevisionDate)) {
            accountDoc.setOriginalRevisedDocDate(parseDate(originalDocumentRevisionDate));
        }

        // Passing true lets the lookup try the document's initial ids first, before the broader
        // search.
        setOriginalDocInfoLinks(accountDoc, document, true);
        setOriginalDocInfoRelations(accountDoc);
    }

    protected void setOriginalDocInfoLinks(AccountDoc accountDoc, Diadoc.Api.Proto.Documents.DocumentProtos.Document document, boolean checkMessageId) {
        // Every lookup filters by contractor id, so without a contractor nothing is linked.
        if (accountDoc.getContractor() == null)
            return;

        // The revised-document path is taken only when a revision number was read.
        if (accountDoc.getOriginalRevisedDocNo() != null) {
            AccountDoc originalDoc = null;
            AccountDoc revisedDoc = null;

            // Each initial document id is tried in list order, with the operator's box, message id
            // and entity id; the first non-null result ends the loop.
            if (checkMessageId && document.getInitialDocumentIdsList() != null) {
                for (Diadoc.Api.Proto.DocumentIdProtos.DocumentId initialDocId : document.getInitialDocumentIdsList()) {
                    revisedDoc = diadocOriginalDocWorker.getOriginalRevisedDoc(getOriginalRevisedDocDocKindId(), true,
                            accountDoc.getContractor().getId(),
                            accountDoc.getOriginalDocNo(),
                            accountDoc.getOriginalDocDate(),
                            accountDoc.getOriginalRevisedDocNo(),
                            accountDoc.getOriginalRevisedDocDate(),
                            operatorEdm.getBoxId(),
                            initialDocId.getMessageId(),
                            initialDocId.getEntityId());

                    if (revisedDoc != null)
                        break;
                }
            }

            // Fallback search by contractor, numbers and dates alone, without box, message or
            // entity ids.
            if (revisedDoc == null) {
                revisedDoc = diadocOriginalDocWorker.getOriginalRevisedDoc(getOriginalRevisedDocDocKindId(), true,
                        accountDoc.getContractor().getId(),
                        accountDoc.getOriginalDocNo(),
                        accountDoc.getOriginalDocDate(),
                        accountDoc.getOriginalRevisedDocNo(),
                        accountDoc.getOriginalRevisedDocDate(),
                        null, null, null);
            }
            // The original is taken from the revised document itself and may be null; returning
            // here skips the direct original search.
            if (revisedDoc != null) {
                originalDoc = revisedDoc.getOriginalDoc();
                accountDoc.setOriginalRevisedDoc(revisedDoc);
                accountDoc.setOriginalDoc(originalDoc);
                return;
            }
        }

        // Reached when there is no revision number or no revised document was found; searches by
        // the original number and date only.
        AccountDoc originalDoc = diadocOriginalDocWorker.getOriginalDoc(getOriginalDocDocKindId(), true,
                accountDoc.getContractor().getId(),
                accountDoc.getOriginalDocNo(),
                accountDoc.getOriginalDocDate(),
                null, null, null);
        // A failed search leaves any original already set on the document unchanged.
        if (originalDoc != null) {
            accountDoc.setOriginalDoc(originalDoc);
        }
    }

    /**
     * A relation is added for each of the original and revised documents that is set, so up to two
     * relations in total.
     */
    protected void setOriginalDocInfoRelations(AccountDoc accountDoc) {
        if (accountDoc.getOriginalDoc() != null) {
            setDocRelation(accountDoc, accountDoc.getOriginalDoc());
        }
        if (accountDoc.getOriginalRevisedDoc() != null) {
            setDocRelation(accountDoc, accountDoc.getOriginalRevisedDoc());
        }
    }

    /**
     * Document kind id that setOriginalDocInfoLinks passes to the original-document lookup.
     */
    protected abstract UUID getOriginalDocDocKindId();

    /**
     * Document kind id that setOriginalDocInfoLinks passes to both revised-document lookups.
     */
    protected abstract UUID getOriginalRevisedDocDocKindId();
}
