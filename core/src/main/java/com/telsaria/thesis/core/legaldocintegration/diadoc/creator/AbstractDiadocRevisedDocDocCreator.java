/*
 * Extends the base Diadoc document creator so that a revised document card is linked to the card
 * of the document it revises. After the base properties are filled in, it reads the original
 * number and date from the metadata fields and stores them on the AccountDoc. It then looks up the
 * original through DiadocOriginalDocWorker, first once for each initial document id of the Diadoc
 * document and then by contractor, number and date alone. Finally it records a relation to any
 * original found. The order matters: the lookup reads the number and date just set, and the
 * relation step reads the original the lookup stored. Subclasses supply only the doc kind the
 * original must have.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.DocumentIdProtos;
import Diadoc.Api.Proto.Documents.DocumentProtos.Document;

import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.legaldocintegration.diadoc.DiadocOriginalDocWorker;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractDiadocRevisedDocDocCreator extends AbstractDiadocDocCreator {

    /**
     * Finds the existing original card for a revision, either by the Diadoc box, message and
     * entity ids or by contractor, number and date.
     */
    @Inject
    protected DiadocOriginalDocWorker diadocOriginalDocWorker;

    public AbstractDiadocRevisedDocDocCreator(DiadocDocCreatorDelegate delegate,
                                              TsDiadocApi diadocApi,
                                              OperatorEdm operatorEdm,
                                              Map<String, Contractor> contractorsCache) {
        super(delegate, diadocApi, operatorEdm, contractorsCache);
    }

    @Override
    protected void setProperties(Doc doc, Document document, Map<String, String> fields) {
        super.setProperties(doc, document, fields);
        // Runs after the base properties are set; if the card still has no contractor at that
        // point, the lookup below does nothing.
        setOriginalDocInfoProperties(doc, document, fields);
    }

    protected void setOriginalDocInfoProperties(Doc doc, Document document, Map<String, String> fields) {
        // Every subclass must produce AccountDoc cards, or this cast throws ClassCastException.
        AccountDoc accountDoc = (AccountDoc) doc;

        String originalDocumentNumber = fields.get("OriginalDocumentNumber");
        String originalDocumentDate = fields.get("OriginalDocumentDate");
        // A missing or blank value leaves the card's existing number or date unchanged, and the
        // lookup then runs with whatever is already there.
        if (StringUtils.isNotBlank(originalDocumentNumber)) {
            accountDoc.setOriginalDocNo(this.getNumberValue(originalDocumentNumber));
        }
        if (StringUtils.isNotBlank(originalDocumentDate)) {
            accountDoc.setOriginalDocDate(this.parseDate(originalDocumentDate));
        }
        setOriginalDocInfoLinks(accountDoc, document);
        setOriginalDocInfoRelations(accountDoc);
    }

    protected void setOriginalDocInfoLinks(AccountDoc accountDoc, Document document) {
        // Without a contractor there is no lookup, so no original link and no relation are set.
        if (accountDoc.getContractor() != null) {
            AccountDoc originalDoc = null;
            if(document.getInitialDocumentIdsList() != null) {
                // Tries the initial document ids in list order and stops at the first one that
                // resolves to a card; the operator's box id is passed with each message and entity
                // id.
                for (DocumentIdProtos.DocumentId initialDocId : document.getInitialDocumentIdsList()) {
                    originalDoc = diadocOriginalDocWorker.getOriginalDoc(getOriginalDocDocKindId(), true,
                            accountDoc.getContractor().getId(),
                            accountDoc.getOriginalDocNo(),
                            accountDoc.getOriginalDocDate(),
                            operatorEdm.getBoxId(),
                            initialDocId.getMessageId(),
                            initialDocId.getEntityId());
                    if (originalDoc != null)
                        break;
                }
            }
            // Fallback when there are no initial ids or none matched: the search repeats with box,
            // message and entity ids all null, so only contractor, number and date are passed.
            if(originalDoc == null) {
                originalDoc = diadocOriginalDocWorker.getOriginalDoc(getOriginalDocDocKindId(), true,
                        accountDoc.getContractor().getId(),
                        accountDoc.getOriginalDocNo(),
                        accountDoc.getOriginalDocDate(),
                        null,
                        null,
                        null);
            }
            // If nothing is found, any original already on the card is kept.
            if (originalDoc != null) {
                accountDoc.setOriginalDoc(originalDoc);
            }
        }
    }

    protected void setOriginalDocInfoRelations(AccountDoc accountDoc) {
        // A relation is made only when an original is present, whether found just now or already
        // set before.
        if (accountDoc.getOriginalDoc() != null) {
            setDocRelation(accountDoc, accountDoc.getOriginalDoc());
        }
    }

    /**
     * Doc kind id passed to every original-document lookup.
     */
    protected abstract UUID getOriginalDocDocKindId();
}
