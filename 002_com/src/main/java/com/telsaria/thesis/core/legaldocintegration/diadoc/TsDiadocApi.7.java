package com.telsaria.thesis.core.legaldocintegration.diadoc;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.DocumentsFilter;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.Documents.DocumentProtos.Document;
import Diadoc.Api.Proto.Documents.DocumentProtos.RevocationStatus;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.DocumentSignature;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.MessagePatchToPost;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.RecipientTitleAttachment;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.RequestedSignatureRejection;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.SignedContent;
import Diadoc.Api.Proto.Events.DiadocMessage_PostApiProtos.XmlSignatureRejectionAttachment;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.EdmDocumentEventType;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.LegalDocApi;
import com.telsaria.thesis.core.legaldocintegration.LegalDocException;
import com.telsaria.thesis.utils.GetTx;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.inject.Inject;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.api.Execution;
import org.jbpm.api.ExecutionService;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component("ts_TsDiadocApi")
public class TsDiadocApi implements LegalDocApi {
    
    private static Log log = LogFactory.getLog(TsDiadocApi.class);

    protected static Integer INBOUND_DOC_PROCESSING_DEFAULT_LIMIT = 200;
    protected static Integer DOCFLOW_EVENTS_PROCESSING_DEFAULT_LIMIT = 400;

    protected final DiadocApi diadocApi;
    protected OperatorEdm operatorEdm;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected Persistence persistence;

    @Inject
    protected WfEngineAPI wfEngine;

    @Inject
    protected PackageDocService packageDocService;

    /**
     * Search EDM sending records with the given EdmState and belonging to
     * the given EdmSendingTypes
     *
     * @param edmState EDM state
     * @param edmSendingTypes EdmSendingTypes
     * @return list of EDM sendings
     */
    protected List<EdmSending> loadEdmSendings(EdmState edmState, List<? extends EdmSendingType> edmSendingTypes) {
        List<Integer> edmSendingTypeIds = new ArrayList<>(edmSendingTypes.size());
        for (EdmSendingType edmSendingType : edmSendingTypes) {
            edmSendingTypeIds.add(edmSendingType.getId());
        }
        // Sendings are limited to this operator's box, so each instance sees only the box of its
        // own operatorEdm.
        return GetTx.call(new Transaction.Callable<List<EdmSending>>() {
            @Override
            public List<EdmSending> call(EntityManager entityManager) {
                List<EdmSending> result = em().createQuery(
                        "select d from ts$EdmSending d " +
                                "   where d.edmState = :edmState " +
                                "   and d.edmSendingType in :sendingTypes " +
                                "   and d.boxId = :boxId",
                        EdmSending.class)
                        .setParameter("edmState", edmState.getId())
                        .setParameter("sendingTypes", edmSendingTypeIds)
                        .setParameter("boxId", operatorEdm.getBoxId())
                        .setViewName("with-card")
                        .getResultList();
                log.info(String.format("%s EDM sendings in state '%s' loaded for selected EDM sending types",
                        result.size(), edmState.toString()));
                return result;
            }
        });
    }

    /**
     * Search EDM sending records (parent records in case of child sendings exist)
     * with the given EdmState. Inbound EDM sendings records will be selected only if
     * the 'ts$EdmDocumentEvent' record has an event type from the edmDocumentEventTypes parameter
     * and event date is greater than the value of the 'lastDocEventDate' field of the sending.
     *
     * @param edmState edmState
     * @param edmDocumentEventTypes edmDocumentEventTypes to select sendings
     * @return list of outbound or parent sendings with new InboundEdmDocumentEvents
     */
    protected List<EdmSending> loadEdmSendingsWithNewEdmEvents(EdmState edmState,
                                                                      List<EdmDocumentEventType> edmDocumentEventTypes) {
        return loadEdmSendingsWithNewEdmEvents(edmState, edmDocumentEventTypes, "with-card");
    }

    protected List<EdmSending> loadEdmSendingsWithNewEdmEvents(EdmState edmState,
                                                               List<EdmDocumentEventType> edmDocumentEventTypes,
                                                               String viewName) {
        // Rejects a null or empty list so the generated IN clause always has at least one id.
        if (edmDocumentEventTypes == null || edmDocumentEventTypes.size() == 0) {
            throw new IllegalArgumentException("EdmDocumentEventTypes parameter size must be greater than 0");
        }
        // The event type ids are spliced into the SQL text rather than bound, because the list
        // size varies; the guard above ensures the IN list is never empty, which would be invalid
        // SQL.
        String edmDocumentEventTypesIdsStr = ThesisDbmsHelper.joinEnumIdsToString(edmDocumentEventTypes);
        return GetTx.call(new Transaction.Callable<List<EdmSending>>() {
            @Override
            public List<EdmSending> call(EntityManager entityManager) {
                // The native query returns only top-level sendings: the inner select maps a child
                // sending (type 30) to its parent id through COALESCE, so a new event on any child
                // pulls in the parent (type 10 or 20). Events count only when newer than the
                // sending's lastDocEventDate, or always when that date is null. Types 10, 20 and
                // 30 are matched as raw ids here, so renumbering EdmSendingType breaks this
                // filter.
                String sqlWhereStr =
                        "d.edm_state = ?1 " +
                                "   and d.edm_sending_type in (10, 20) " +
                                "   and d.box_id = ?2 " +
                                "   and d.delete_ts is NULL " +
                                "   and d.id IN ( " +
                                "       select COALESCE(s.parent_edm_sending_id, s.id) from TS_EDM_SENDING s " +
                                "       where s.edm_state = ?1 " +
                                "       and s.edm_sending_type in (10, 30) " +
                                "       and s.box_id = ?2 " +
                                "       and s.delete_ts is NULL " +
                                "       and EXISTS( " +
                                "          select * from TS_EDM_DOCUMENT_EVENT e " +
                                "          where e.edm_message_id = s.edm_message_id " +
                                "          and e.edm_entity_id = s.edm_entity_id " +
                                "          and e.box_id = ?2 " +
                                "          and (s.last_doc_event_date is NULL or e.event_date > s.last_doc_event_date) " +
                                "          and e.edm_document_event_type in (" + edmDocumentEventTypesIdsStr + ") " +
                                "      ) " +
                                "   ) ";

                DbTypeConverter dbTypeConverter = persistence.getDbTypeConverter();
                List<EdmSending> result;
                // For the "_local" view the rows map straight to entities in one native query. Any
                // other view needs the JPQL view mechanism, so ids are fetched first and then
                // reloaded in batches with that view.
                if ("_local".equals(viewName)) {
                    result = em().createNativeQuery("select d.* " +
                                    "from TS_EDM_SENDING d where " + sqlWhereStr,
                            EdmSending.class)
                            .setParameter(1, dbTypeConverter.getSqlObject(edmState.getId()))
                            .setParameter(2, dbTypeConverter.getSqlObject(operatorEdm.getBoxId()))
                            .getResultList();
                } else {
                    List idsResult = em().createNativeQuery("select d.id " +
                            "from TS_EDM_SENDING d where " + sqlWhereStr)
                            .setParameter(1, dbTypeConverter.getSqlObject(edmState.getId()))
                            .setParameter(2, dbTypeConverter.getSqlObject(operatorEdm.getBoxId()))
                            .getResultList();
                    // An empty id list skips the batched IN query entirely and yields an immutable
                    // empty list, so callers must not add to the result.
                    if (CollectionUtils.isNotEmpty(idsResult)) {
                        List<UUID> ids = ThesisDbmsHelper.convertNativeResultListToUUID(idsResult);
                        result = ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(entityManager,
                                em ->
                                        em.createQuery("select d from ts$EdmSending d where d.id in :ids ", EdmSending.class)
                                                .setViewName(viewName),
                                "ids", ids);
                    } else {
                        result = Collections.emptyList();
                    }
                }
                log.info(String.format("%s EDM sendings in state '%s' with new EDM events loaded",
                        result.size(), edmState.toString()));
                return result;
            }
        });
    }

    @Override
    public List<EdmSending> loadChildEdmSendings(EdmSending parentEdmSending) {
        return loadChildEdmSendings(parentEdmSending, "with-card");
    }

    @Override
    public List<EdmSending> loadChildEdmSendings(EdmSending parentEdmSending, String viewName) {
        return GetTx.call(new Transaction.Callable<List<EdmSending>>() {
            @Override
            public List<EdmSending> call(EntityManager entityManager) {
                List<EdmSending> result = em().createQuery(
                        "select d from ts$EdmSending d " +
                                "   where d.parentEdmSending.id = :parentEdmSendingId ",
                        EdmSending.class)
                        .setParameter("parentEdmSendingId", parentEdmSending.getId())
                        .setViewName(viewName)
                        .getResultList();
                log.info(String.format("%s EDM sendings with parent sending '%s' loaded",
                        result.size(), parentEdmSending.getId()));
                return result;
            }
        });
    }

    /**
     * Helper method to sending workflow signals
     * It will try to run the signal through the active execution in the current workflow state of the card
     *
     * @param edmSending  EDM sending
     * @param transition  transition name
     */
    protected void signalExecution(EdmSending edmSending, String transition) {
        signalExecution(edmSending,
                WfUtils.trimState(edmSending.getCard()),
                transition, null);
    }

    protected void signalExecution(EdmSending edmSending, String activity, String transition, String comment) {
        Map<String, Object> params = Maps.newHashMap();
        if (comment != null)
            params.put("comment", comment);

        signalExecution(edmSending.getCard(), activity, transition, params);
    }

    /**
     * Signals the active execution of the card's process in the given activity
     */
    protected void signalExecution(TsCard card, String activityName, String transition, Map<String, Object> params) {
        // Reloads the card so the process id and state used below are current within this
        // transaction; a deleted card stops the signal with an exception.
        TsCard reloadedCard = em().reload(card);
        if (reloadedCard == null)
            throw new RuntimeException("Unable to load card for process signal");

        ExecutionService executionService = wfEngine.getProcessEngine().getExecutionService();
        @SuppressWarnings({"ConstantConditions"})
        Execution rootExecution = executionService.findExecutionById(reloadedCard.getJbpmProcessId());

        //this is execution of state
        Execution stateExecution = rootExecution.findActiveExecutionIn(activityName);

        // Signal failures are logged and swallowed, so the caller cannot tell whether the card
        // moved to the next state.
        try {
            wfEngine.signalExecution(stateExecution.getId(), transition, reloadedCard, params);
        } catch (Exception e) {
            //if card can not be run by transition we will write the log and will skip
            log.error(String.format("Error during signal execution: card[%s] in state[%s], transition[%s]",
                    reloadedCard.getInstanceName(), reloadedCard.getState(), transition));
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Send response signature for EDM sending; on failure the sending is cancelled if the document was revoked
     *
     * @param edmSending edm sending
     */
    @Override
    public void sendResponseSignature(EdmSending edmSending) {
        TsCard doc = edmSending.getCard();
        try {
            MessagePatchToPost.Builder builder = MessagePatchToPost.newBuilder()
                    .setMessageId(edmSending.getEdmMessageId())
                    .setBoxId(operatorEdm.getBoxId());

            EdmSignatureDetails edmSignatureDetails = loadEdmSignatureDetails(doc);

            // Buyer titles and signature rejections are formalized XML answers sent with their
            // file content; every other case, including no attachment, sends only a signature or a
            // rejection comment.
            if (edmSignatureDetails.getAttachment() != null &&
                    Lists.newArrayList("AttachmentType.buyerTitle", "AttachmentType.signatureRejection")
                            .contains(edmSignatureDetails.getAttachment().getAttachType().getCode())) {
                setFormalizedDocumentDataToPatch((AccountDoc) doc, edmSending, edmSignatureDetails, builder);
            } else {
                setNonFormalizedDocumentDataToPatch(edmSending, edmSignatureDetails, builder);
            }
            diadocApi.PostMessagePatch(builder.build());
            log.info("Response signature sent for doc: " + getIdWithInstanceName(doc));
        } catch (Exception e) {
            log.error(String.format("Response signature sending failed for doc: %s. Message: %s",
                    getIdWithInstanceName(doc), e.getMessage()));
            log.error(ExceptionUtils.getStackTrace(e));

            // Runs before the exception is rethrown so the sending can still be marked CANCELED
            // when the document was revoked; the caller still receives the LegalDocException.
            onResponseSignatureSendingError(edmSending);

            throw new LegalDocException(e);
        }
    }

    @Override
    public void sendPackageResponseSignature(EdmSending edmSending) {
        TsCard doc = edmSending.getCard();
        try {
            MessagePatchToPost.Builder builder = MessagePatchToPost.newBuilder()
                    .setMessageId(edmSending.getEdmMessageId())
                    .setBoxId(operatorEdm.getBoxId());

            // get original docs
            List<Doc> docs = packageDocService.getDocumentsByPackageDoc(doc.getId(), "_minimal");

            List<EdmSignatureDetails> edmSignatureDetailsList = loadEdmSignatureDetailsList(docs);

            List<EdmSending> childEdmSendings = loadChildEdmSendings(edmSending);
            // move child edmSendings into map
            Map<UUID, EdmSending> childEdmSendingMap = new HashMap<>(childEdmSendings.size());
            for (EdmSending childEdmSending : childEdmSendings) {
                childEdmSendingMap.put(childEdmSending.getCard().getId(), childEdmSending);
            }

            for (EdmSignatureDetails edmSignatureDetails : edmSignatureDetailsList) {
                EdmSending docEdmSending = childEdmSendingMap.get(edmSignatureDetails.getCard().getId());
                // Only documents that require a response signature add parts to the patch; all of
                // them go into one message patch posted once, so a single failure sends nothing
                // for the package.
                if (docEdmSending.getResponseSignatureRequired()) {
                    if (edmSignatureDetails.getAttachment() != null &&
                            Lists.newArrayList("AttachmentType.buyerTitle", "AttachmentType.signatureRejection")
                                    .contains(edmSignatureDetails.getAttachment().getAttachType().getCode())) {
                        // Package documents pass shelf=true, so formalized content is uploaded to
                        // the shelf and referenced by name instead of being embedded in the patch.
                        setFormalizedDocumentDataToPatch((AccountDoc) edmSignatureDetails.getCard(), docEdmSending, edmSignatureDetails, builder, true);
                    } else {
                        setNonFormalizedDocumentDataToPatch(docEdmSending, edmSignatureDetails, builder);
                    }
                }
            }

            diadocApi.PostMessagePatch(builder.build());
            log.info("Response signature sent for package: " + getIdWithInstanceName(doc));
        } catch (Exception e) {
            log.error(String.format("Response signature sending failed for package: %s. Message: %s",
                    getIdWithInstanceName(doc), e.getMessage()));
            log.error(ExceptionUtils.getStackTrace(e));

            throw new LegalDocException(e);
        }
    }

    protected void onResponseSignatureSendingError(EdmSending edmSending) {
        try {
            Document document = loadDocument(edmSending);
            // A document that cannot be found is treated like a revoked one and the sending is
            // cancelled. Any error while checking is swallowed so it cannot hide the original
            // sending failure.
            if (document == null || !RevocationStatus.RevocationStatusNone.equals(document.getRevocationStatus())) {
                edmSending.setEdmState(EdmState.CANCELED);
                log.info("Edm sending cancelled. Document is revoked.");
            }
        }
        catch (Exception e) {
            //nothing to do
        }
    }

    protected void setNonFormalizedDocumentDataToPatch(EdmSending edmSending, EdmSignatureDetails edmSignatureDetails, MessagePatchToPost.Builder builder)
            throws IOException {
        //simple signature or refused
        if (edmSending.getEdmState() == EdmState.INBOUND_REFUSED) {
            SignedContent.Builder rejectionSignedBuilder = SignedContent.newBuilder()
                    .setContent(ByteString.copyFromUtf8(edmSignatureDetails.getSignatureComment()));
            setSignature(rejectionSignedBuilder,
                    ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())));

            builder.addRequestedSignatureRejections(
                    RequestedSignatureRejection.newBuilder()
                            .setSignedContent(rejectionSignedBuilder)
                            .setParentEntityId(edmSending.getEdmEntityId()));
        } else {
            DocumentSignature.Builder signedBuilder = DocumentSignature.newBuilder()
                    .setParentEntityId(edmSending.getEdmEntityId());
            setSignature(signedBuilder, ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())));
            builder.addSignatures(signedBuilder);
        }
    }

    protected void setFormalizedDocumentDataToPatch(AccountDoc accountDoc, EdmSending edmSending, EdmSignatureDetails edmSignatureDetails,
                                                 MessagePatchToPost.Builder builder) throws Exception {
        setFormalizedDocumentDataToPatch(accountDoc, edmSending, edmSignatureDetails, builder, false);
    }

    protected void setFormalizedDocumentDataToPatch(AccountDoc accountDoc, EdmSending edmSending, EdmSignatureDetails edmSignatureDetails,
                                                 MessagePatchToPost.Builder builder, boolean shelf) throws Exception {
        // attachment with the formalized document file
        CardAttachment attachment = edmSignatureDetails.getAttachment();
        UUID docKindId = accountDoc.getDocKind().getId();

        SignedContent.Builder signedContentBuilder = SignedContent.newBuilder();
        // Shelf mode uploads the file first and fills only NameOnShelf; the other mode embeds the
        // bytes as Content. Both carry the same decoded signature.
        if (shelf) {
            String contentShelf = diadocApi.UploadFileToShelf(fileStorageAPI.loadFile(attachment.getFile()));
            log.info(String.format("content for %s uploaded to shelf: '%s'",
                    getIdWithInstanceName(accountDoc), contentShelf));

            signedContentBuilder.setNameOnShelf(contentShelf)
                    .setSignature(ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())));
        } else {
            signedContentBuilder.setSignature(ByteString.copyFrom(Base64.decodeBase64(edmSignatureDetails.getSignature())))
                    .setContent(ByteString.copyFrom(fileStorageAPI.loadFile(attachment.getFile())));
        }

        SignedContent signedContent = signedContentBuilder.build();

        // An attachment type other than these two adds nothing to the patch.
        if (attachment.getAttachType().getCode().equals("AttachmentType.buyerTitle")) {
            RecipientTitleAttachment recipientTitleAttachment = RecipientTitleAttachment.newBuilder()
                    .setSignedContent(signedContent)
                    .setParentEntityId(edmSending.getEdmEntityId())
                    .setNeedReceipt(false)
                    .build();

            // A buyer title for a document kind outside these lists is built but added nowhere, so
            // the patch carries no title for it.
            if (LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID.equals(docKindId)) {
                builder.addXmlAcceptanceCertificateBuyerTitles(recipientTitleAttachment);
            } else if (LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID.equals(docKindId)) {
                builder.addXmlTorg12BuyerTitles(recipientTitleAttachment);
            } else if (LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID.equals(docKindId) ||
                    LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID.equals(docKindId) ||
                    LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID.equals(docKindId) ||
                    LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID.equals(docKindId)) {
                builder.addRecipientTitles(recipientTitleAttachment);
            }
        } else if (attachment.getAttachType().getCode().equals("AttachmentType.signatureRejection")) {
            XmlSignatureRejectionAttachment xmlSignatureRejectionAttachment = XmlSignatureRejectionAttachment.newBuilder()
                    .setSignedContent(signedContent)
                    .setParentEntityId(edmSending.getEdmEntityId())
                    .build();

            builder.addXmlSignatureRejections(xmlSignatureRejectionAttachment);
        }
    }

    /**
     * A missing, non-numeric, zero or negative property falls back to the default of 200.
     */
    protected Integer getInboundDocProcessingLimit() {
        int inboundDocProcessingLimit = NumberUtils.toInt(AppContext.getProperty("thesis.diadoc.edmInboundDocProcessingLimit"), INBOUND_DOC_PROCESSING_DEFAULT_LIMIT);
        if (inboundDocProcessingLimit < 1) {
            inboundDocProcessingLimit = INBOUND_DOC_PROCESSING_DEFAULT_LIMIT;
        }
        return inboundDocProcessingLimit;
    }

    /**
     * Same fallback rule as above, with a default of 400.
     */
    protected Integer getDocflowEventsProcessingLimit() {
        int docflowEventsProcessingLimit = NumberUtils.toInt(AppContext.getProperty("thesis.diadoc.edmDocflowEventsProcessingLimit"), DOCFLOW_EVENTS_PROCESSING_DEFAULT_LIMIT);
        if (docflowEventsProcessingLimit < 1) {
            docflowEventsProcessingLimit = DOCFLOW_EVENTS_PROCESSING_DEFAULT_LIMIT;
        }
        return docflowEventsProcessingLimit;
    }

    protected List<DocumentProtos.Document> getDocuments(String filterCategory, String afterIndexKey, Date lastInboundDate) {
        try {
            DocumentsFilter documentsFilter = getDocumentsFilter(filterCategory, afterIndexKey, lastInboundDate);
            List<DocumentProtos.Document> result = getDocuments(documentsFilter);
            log.info(String.format("Received %s docs in state: '%s'", result.size(), filterCategory));
            return result;
        } catch (Exception e) {
            throw new LegalDocException(e);
        }
    }

    /**
     * Create DocumentsFilter object for the operator box
     */
    protected DocumentsFilter getDocumentsFilter(String filterCategory, String afterIndexKey, Date lastInboundDate) {
        DocumentsFilter documentsFilter = new DocumentsFilter();
        documentsFilter.boxId = operatorEdm.getBoxId();
        // timestampFrom is set only for the first page; once paging with afterIndexKey it is left
        // unset, so the index key alone decides where the next page starts.
        if (afterIndexKey == null)
            documentsFilter.timestampFrom = lastInboundDate;
        documentsFilter.filterCategory = filterCategory;
        documentsFilter.afterIndexKey = afterIndexKey;

        return documentsFilter;
    }
}
