package com.telsaria.thesis.core.legaldocintegration.diadoc;

import Diadoc.Api.DiadocApi;
import Diadoc.Api.Proto.Docflow.DocflowApiProtos;
import Diadoc.Api.Proto.Docflow.DocflowProtos;
import Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos;
import Diadoc.Api.Proto.Documents.DocumentProtos;
import Diadoc.Api.Proto.TimestampProtos;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.EdmDocumentEvent;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.EdmDocumentEventType;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.LegalDocApi;
import com.telsaria.thesis.core.legaldocintegration.LegalDocException;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignatureInfo;
import com.telsaria.thesis.core.legaldocintegration.diadoc.common.SignedAttachmentInfo;
import com.telsaria.workflow.core.app.WfWorkerAPI;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;
import javax.inject.Inject;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("ts_TsDiadocApi")
@Scope("prototype")
public class TsDiadocApi implements LegalDocApi {

    protected static String BUYER_TITLE_ATTACHMENT_EXT = TsDiadocApi.FD_ATTACHMENT_EXT;

    protected static String SIGNATURE_REJECTION_ATTACHMENT_EXT = TsDiadocApi.FD_ATTACHMENT_EXT;

    protected final DiadocApi diadocApi;

    protected OperatorEdm operatorEdm;

    private static Log log = LogFactory.getLog(TsDiadocApi.class);

    @Inject
    protected Metadata metadata;

    @Inject
    protected Persistence persistence;

    @Inject
    protected WfWorkerAPI wfWorkerAPI;

    @Inject
    protected Messages messages;

    protected List<DocflowApiProtos.DocflowEvent> getDocflowEvents(String lastDocEventAfterIndexKey, final Date
            lastDocEventDate) {
        try {
            final Integer processingLimit = getDocflowEventsProcessingLimit();
            // A null, zero or negative limit is rejected before any request is made, and the catch
            // below rethrows it as a LegalDocException like any other failure.
            if (processingLimit == null || processingLimit < 1) {
                throw new RuntimeException("ProcessingLimit value must be greater than 0.");
            }
            // Pages of docflow events are collected until the processing limit is reached or the
            // operator reports nothing more, so one call returns at most processingLimit events.
            List<DocflowApiProtos.DocflowEvent> result = getAsyncOperationResult(new Callable<List<DocflowApiProtos
                   .DocflowEvent>>() {
                @Override
                public List<DocflowApiProtos.DocflowEvent> call() throws Exception {
                    // Each request's page is appended in order, so the last element always carries
                    // the index key to continue from.
                    List<DocflowApiProtos.DocflowEvent> allEvents = new ArrayList<>(processingLimit);
                    DocflowApiProtos.GetDocflowEventsResponse getDocflowEventsResponse = null;
                    int remainingLimit;
                    do {
                        // This is how many events may still be taken. With a limit of 100 and 60
                        // already collected, only 40 more are accepted.
                        remainingLimit = processingLimit - allEvents.size();
                        if (remainingLimit > 0) {
                            DocflowApiProtos.GetDocflowEventsRequest getDocflowEventsRequest;
                            // Later pages continue after the last received event, so no page is
                            // fetched twice. The first page starts after the caller's stored index
                            // key.
                            if (allEvents.size() > 0) {
                                getDocflowEventsRequest = buildGetDocflowEventsRequest(
                                        allEvents.get(allEvents.size() - 1).getIndexKey(), lastDocEventDate);
                            } else {
                                getDocflowEventsRequest = buildGetDocflowEventsRequest(lastDocEventAfterIndexKey,
                                        lastDocEventDate);
                            }
                            getDocflowEventsResponse = diadocApi.GetDocflowEvents(
                                    operatorEdm.getBoxId(), getDocflowEventsRequest);
                            // A page larger than the remaining limit is cut. With 60 collected, a
                            // limit of 100 and a page of 60, only the first 40 are kept and the
                            // total becomes exactly 100.
                            if (getDocflowEventsResponse.getEventsList().size() <= remainingLimit) {
                                allEvents.addAll(getDocflowEventsResponse.getEventsList());
                            } else {
                                allEvents.addAll(getDocflowEventsResponse.getEventsList().subList(0, remainingLimit));
                            }
                        }
                    } while (getDocflowEventsResponse != null
                            && CollectionUtils.isNotEmpty(getDocflowEventsResponse.getEventsList())
                            && getDocflowEventsResponse.hasTotalCount()
                            && getDocflowEventsResponse.getTotalCount() > getDocflowEventsResponse.getEventsList().size()
                            && remainingLimit > 0);
                    return allEvents;
                }
            });

            log.info(String.format("Received %s document events from EDM", result.size()));
            return result;
        } catch (Exception e) {
            throw new LegalDocException(e);
        }
    }

    /**
     * This yields one event entity per detected transition type, all sharing the same box,
     * document ids, event id and date. The list is empty when no transition applies.
     */
    protected List<EdmDocumentEvent> getEdmDocumentEvents(DocflowApiProtos.DocflowEvent event) {
        List<EdmDocumentEvent> result = new ArrayList<>();
        for (EdmDocumentEventType edmDocumentEventType : getEdmDocumentEventTypes(event)) {
            EdmDocumentEvent edmDocumentEvent = metadata.create(EdmDocumentEvent.class);
            edmDocumentEvent.setBoxId(operatorEdm.getBoxId());
            edmDocumentEvent.setEdmEntityId(event.getDocumentId().getEntityId());
            edmDocumentEvent.setEdmMessageId(event.getDocumentId().getMessageId());
            edmDocumentEvent.setEdmEventId(event.getEventId());
            edmDocumentEvent.setEventDate(DiadocTools.csTimestampToDate(event.getTimestamp()));
            edmDocumentEvent.setEdmDocumentEventType(edmDocumentEventType);
            result.add(edmDocumentEvent);
        }
        return result;
    }

    /**
     * A type is reported only when the new document state satisfies it and the previous state does
     * not. A missing previous state counts as not satisfying any check, so the first event of a
     * document reports every condition already true.
     */
    protected List<EdmDocumentEventType> getEdmDocumentEventTypes(DocflowApiProtos.DocflowEvent event) {
        List<EdmDocumentEventType> result = new ArrayList<>();
        DocumentWithDocflowProtos.DocumentWithDocflow newState = event.getDocument();
        DocumentWithDocflowProtos.DocumentWithDocflow prevState = event.hasPreviousDocumentState() ?
                event.getPreviousDocumentState() : null;
        if (isRecipientReceiptDocflowFinished(newState) & !isRecipientReceiptDocflowFinished(prevState)) {
            result.add(EdmDocumentEventType.RECIPIENT_RECEIPT_IS_FINISHED);
        }
        if (isEdmOperatorConfirmationDocflowFinished(newState) & !isEdmOperatorConfirmationDocflowFinished(prevState)) {
            result.add(EdmDocumentEventType.EDM_OPERATOR_CONFIRMATION_IS_FINISHED);
        }
        if (isDocumentSignedByRecipient(newState) && !isDocumentSignedByRecipient(prevState)) {
            result.add(EdmDocumentEventType.DOCUMENT_SIGNED_BY_RECIPIENT);
        }
        if (isDocumentRejectedByRecipient(newState) && !isDocumentRejectedByRecipient(prevState)) {
            result.add(EdmDocumentEventType.DOCUMENT_REJECTED_BY_RECIPIENT);
        }
        if (isDocumentDocflowFinished(newState) && !isDocumentDocflowFinished(prevState)) {
            result.add(EdmDocumentEventType.DOCUMENT_DOCFLOW_IS_FINISHED);
        }
        return result;
    }

    /**
     * A null document or one without a docflow counts as not finished.
     */
    protected boolean isDocumentDocflowFinished(@Nullable DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow) {
        if (docWithDocflow != null) {
            if (docWithDocflow.hasDocflow()) {
                return isDocumentDocflowFinished(docWithDocflow.getDocflow());
            }
        }
        return false;
    }

    /**
     * An unset IsFinished flag is treated as false.
     */
    protected boolean isDocumentDocflowFinished(DocflowProtos.Docflow docflow) {
        if (docflow.hasIsFinished()) {
            return docflow.getIsFinished();
        }
        return false;
    }

    /**
     * Package sendings are expanded into their children, so docflows are loaded in one batch for
     * every single document involved. Each top-level sending is then processed in its own
     * transaction.
     */
    protected void processWaitingEdmOperatorResponseCards() throws IOException {
        List<EdmSending> edmSendings = loadEdmSendingsWithNewEdmEvents(EdmState.OUTBOUND_WAITING_EDM_OPERATOR_RESPONSE,
                Arrays.asList(EdmDocumentEventType.EDM_OPERATOR_CONFIRMATION_IS_FINISHED,
                        EdmDocumentEventType.RECIPIENT_RECEIPT_IS_FINISHED,
                        EdmDocumentEventType.DOCUMENT_REJECTED_BY_RECIPIENT,
                        EdmDocumentEventType.DOCUMENT_SIGNED_BY_RECIPIENT,
                        EdmDocumentEventType.DOCUMENT_DOCFLOW_IS_FINISHED));
        // This holds the non-package sendings plus the children of every package, and is used only
        // for the docflow lookup.
        List<EdmSending> allEdmSendings = new ArrayList<>();
        Map<EdmSending, List<EdmSending>> childEdmSendingMap = new HashMap<>();
        for (EdmSending edmSending : edmSendings) {
            if (EdmSendingType.PACKAGE.equals(edmSending.getEdmSendingType())) {
                List<EdmSending> childEdmSendings = loadChildEdmSendings(edmSending);
                allEdmSendings.addAll(childEdmSendings);
                childEdmSendingMap.put(edmSending, childEdmSendings);
            } else {
                allEdmSendings.add(edmSending);
            }
        }
        List<DocumentWithDocflowProtos.DocumentWithDocflow> documentWithDocflows = loadDocumentDocflows(allEdmSendings);
        Map<EdmSending, DocumentWithDocflowProtos.DocumentWithDocflow> docflowsBySending = getDocumentsBySendingMap
                (allEdmSendings, documentWithDocflows);
        for (EdmSending edmSending : edmSendings) {
            if (EdmSendingType.PACKAGE.equals(edmSending.getEdmSendingType())) {
                processWaitingEdmOperatorResponsePackageDoc(edmSending, docflowsBySending, childEdmSendingMap);
            } else {
                processWaitingEdmOperatorResponseCard(edmSending, docflowsBySending);
            }
        }
    }

    /**
     * Each signal step runs only when the card is in the matching state, and its result decides
     * which archive attachment is created.
     */
    protected void processWaitingEdmOperatorResponseCard(EdmSending edmSending, Map<EdmSending,
            DocumentWithDocflowProtos.DocumentWithDocflow> docflowsBySending) throws IOException {
        DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow = docflowsBySending.get(edmSending);
        TsCard card = edmSending.getCard();
        Transaction tx = persistence.getTransaction();
        try {
            boolean isResponseSignatureWaitingState = isCardInOneOfEdmSendingStates(card, "ResponseSignatureWaiting");
            boolean signalResponseSignatureWaitingCardExecuted = false;
            if (isResponseSignatureWaitingState) {
                signalResponseSignatureWaitingCardExecuted =
                        signalResponseSignatureWaitingCard(edmSending, docWithDocflow);
            }
            boolean signalEdmOperatorConfirmationWaitingCardExecuted = false;
            if (isCardInOneOfEdmSendingStates(card, "EdmOperatorConfirmationWaiting")) {
                signalEdmOperatorConfirmationWaitingCardExecuted =
                        signalEdmOperatorConfirmationWaitingCard(edmSending, docWithDocflow);
            }
            boolean signalRecipientReceiptWaitingCardExecuted = false;
            if (isCardInOneOfEdmSendingStates(card, "RecipientReceiptWaiting")) {
                signalRecipientReceiptWaitingCardExecuted =
                        signalRecipientReceiptWaitingCard(edmSending, docWithDocflow);
            }
            // The archive is created unconditionally after a response signature signal. It is also
            // created after a recipient receipt signal when the card was not waiting for a
            // response signature. Otherwise it is created only if one exists.
            if (signalResponseSignatureWaitingCardExecuted
                    || signalRecipientReceiptWaitingCardExecuted && !isResponseSignatureWaitingState) {
                createEdmArchiveAttachment(edmSending);
            } else {
                if (signalEdmOperatorConfirmationWaitingCardExecuted
                        || signalRecipientReceiptWaitingCardExecuted) {
                    createEdmArchiveAttachmentIfExists(edmSending);
                }
            }

            // The sending is reloaded inside this transaction before its last event date is
            // updated and merged.
            EdmSending reloadedEdmSending = em().find(EdmSending.class, edmSending.getId());
            if (setEdmSendingNewDocLastEventDate(reloadedEdmSending, docWithDocflow)) {
                em().merge(reloadedEdmSending);
            }

            tx.commit();
        } catch (Exception e) {
            log.error(String.format("Error while processing response for card %s", card.getId()));
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }
    }

    /**
     * Process variables hold per-child flags keyed by the child card id, and they select which
     * children get archive attachments.
     */
    protected void processWaitingEdmOperatorResponsePackageDoc(EdmSending edmSending, Map<EdmSending,
            DocumentWithDocflowProtos.DocumentWithDocflow> docflowsBySending, Map<EdmSending, List<EdmSending>>
            childEdmSendingMap) throws IOException {
        TsCard packageDocCard = edmSending.getCard();
        List<EdmSending> childEdmSendings = childEdmSendingMap.get(edmSending);
        Map<String, Object> processVariables = wfWorkerAPI.getProcessVariables(packageDocCard);
        Transaction tx = persistence.getTransaction();
        try {
            boolean isResponseSignatureWaitingState = isCardInOneOfEdmSendingStates(packageDocCard,
                    "ResponseSignatureWaiting");

            if (isResponseSignatureWaitingState) {
                Map<UUID, Boolean> responseSignatureRequestedDocInfo =
                        (Map<UUID, Boolean>) processVariables.get("responseSignatureRequestedDocInfo");
                signalResponseSignatureWaitingPackageDocCard(edmSending, childEdmSendings, docflowsBySending,
                        responseSignatureRequestedDocInfo);
            }

            boolean signalEdmOperatorConfirmationWaitingCardExecuted = false;
            Map<UUID, Boolean> needToSignConfirmationDocInfo =
                    (Map<UUID, Boolean>) processVariables.get("needToSignConfirmationDocInfo");
            if (isCardInOneOfEdmSendingStates(packageDocCard, "EdmOperatorConfirmationWaiting")) {
                signalEdmOperatorConfirmationWaitingCardExecuted =
                        signalEdmOperatorConfirmationWaitingPackageDocCard(edmSending, childEdmSendings,
                                docflowsBySending, needToSignConfirmationDocInfo);
            }

            boolean signalRecipientReceiptWaitingCardExecuted = false;
            Map<UUID, Boolean> needToSignRecipientReceiptDocInfo =
                    (Map<UUID, Boolean>) processVariables.get("needToSignRecipientReceiptDocInfo");
            if (isCardInOneOfEdmSendingStates(packageDocCard, "RecipientReceiptWaiting")) {
                signalRecipientReceiptWaitingCardExecuted = signalRecipientReceiptWaitingPackageDocCard(edmSending,
                        childEdmSendings, docflowsBySending, needToSignRecipientReceiptDocInfo);
            }
            // A recipient receipt signal takes precedence over an operator confirmation signal
            // when choosing which children get archive attachments. Only children flagged true in
            // the matching map are handled, and a missing flag counts as false.
            if (signalRecipientReceiptWaitingCardExecuted) {
                for (EdmSending childEdmSending : childEdmSendings) {
                    if (BooleanUtils.isTrue(needToSignRecipientReceiptDocInfo.get(childEdmSending.getCard().getId()))) {
                        // Children that still need a response signature get an archive only if one
                        // exists.
                        if ((childEdmSending.getResponseSignatureRequired())) {
                            createEdmArchiveAttachmentIfExists(childEdmSending);
                        } else {
                            createEdmArchiveAttachment(childEdmSending);
                        }
                    }
                }
            } else if (signalEdmOperatorConfirmationWaitingCardExecuted) {
                for (EdmSending childEdmSending : childEdmSendings) {
                    if (BooleanUtils.isTrue(needToSignConfirmationDocInfo.get(childEdmSending.getCard().getId()))) {
                        createEdmArchiveAttachmentIfExists(childEdmSending);
                    }
                }
            }
            // Every child's last event date is advanced, whether or not a signal was executed.
            for (EdmSending childEdmSending : childEdmSendings) {
                EdmSending reloadedChildEdmSending = em().find(EdmSending.class,
                        childEdmSending.getId());
                DocumentWithDocflowProtos.DocumentWithDocflow docWithDocflow = docflowsBySending.get(
                        reloadedChildEdmSending);
                if (setEdmSendingNewDocLastEventDate(reloadedChildEdmSending, docWithDocflow)) {
                    em().merge(reloadedChildEdmSending);
                }
            }
            tx.commit();
        } catch (Exception e) {
            log.error(String.format("Error while processing response for packageDoc card %s", packageDocCard.getId
                    ()));
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }
    }

    /**
     * Unlike the response processing, all inbound sendings share one transaction, and an exception
     * is propagated without commit.
     */
    protected void checkInboundWaitingDocs() throws IOException, FileStorageException {
        List<EdmSending> edmSendings = loadEdmSendings(EdmState.INBOUND_WAITING, Arrays.asList(EdmSendingType.DOCUMENT
                , EdmSendingType.PACKAGE));
        Transaction tx = persistence.getTransaction();
        try {
            for (EdmSending edmSending : edmSendings) {
                if (EdmSendingType.DOCUMENT.equals(edmSending.getEdmSendingType())) {
                    processInboundWaitingDoc(edmSending);
                } else {
                    List<EdmSending> childEdmSendings = loadChildEdmSendings(edmSending);
                    // The package state follows its children. While any child is still waiting,
                    // the package is left unchanged. Otherwise an invalid signature in any child
                    // marks the package invalid, and without one the package is finished.
                    Set<EdmState> childEdmStates = new HashSet<>(childEdmSendings.size());
                    for (EdmSending childEdmSending : childEdmSendings) {
                        childEdmStates.add(processInboundWaitingDoc(childEdmSending));
                    }
                    if (!childEdmStates.contains(EdmState.INBOUND_WAITING)) {
                        if (childEdmStates.contains(EdmState.INBOUND_INVALID_SIGNATURE)) {
                            edmSending.setEdmState(EdmState.INBOUND_INVALID_SIGNATURE);
                        } else {
                            edmSending.setEdmState(EdmState.INBOUND_FINISHED);
                        }
                        em().merge(edmSending);
                    }
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Only sendings in the waiting state are examined. The returned state is the one after
     * processing, or the unchanged state for others.
     */
    protected EdmState processInboundWaitingDoc(EdmSending edmSending) throws IOException, FileStorageException {
        if (EdmState.INBOUND_WAITING.equals(edmSending.getEdmState())) {
            // A sending that needs a response signature stays waiting while the document has no
            // response status or is still waiting for the recipient signature. A sending that does
            // not need one is finished at once.
            if (edmSending.getResponseSignatureRequired()) {
                DocumentProtos.Document document = loadDocument(edmSending);
                if (document.hasRecipientResponseStatus()) {
                    DocumentProtos.RecipientResponseStatus recipientResponseStatus =
                            document.getRecipientResponseStatus();
                    if (recipientResponseStatus.equals(
                            DocumentProtos.RecipientResponseStatus.InvalidRecipientSignature)) {
                        edmSending.setEdmState(EdmState.INBOUND_INVALID_SIGNATURE);
                        createEdmArchiveAttachment(edmSending);
                    } else if (!DocumentProtos.RecipientResponseStatus.WaitingForRecipientSignature.equals
                            (document.getRecipientResponseStatus())) {
                        edmSending.setEdmState(EdmState.INBOUND_FINISHED);
                        createEdmArchiveAttachment(edmSending);
                    }
                    em().merge(edmSending);
                }
            } else {
                edmSending.setEdmState(EdmState.INBOUND_FINISHED);
                createEdmArchiveAttachment(edmSending);
                em().merge(edmSending);
            }
        }
        return edmSending.getEdmState();
    }

    /**
     * The stored date only moves forward. It is set when absent or when the docflow's last event
     * is strictly later, and the true result tells the caller a merge is needed.
     */
    protected boolean setEdmSendingNewDocLastEventDate(EdmSending edmSending,
                                                       DocumentWithDocflowProtos.DocumentWithDocflow
                                                               docWithDocflow) {
        TimestampProtos.Timestamp lastEventTimestamp = docWithDocflow.getLastEventTimestamp();
        if (lastEventTimestamp != null) {
            Date docflowLastEventDate = DiadocTools.csTimestampToDate(lastEventTimestamp);
            if (edmSending.getLastDocEventDate() == null
                    || docflowLastEventDate.after(edmSending.getLastDocEventDate())) {
                edmSending.setLastDocEventDate(docflowLastEventDate);
                return true;
            }
        }
        return false;
    }

    /**
     * When no attachment of this type exists, a new one is created. Otherwise a new version of the
     * latest one is added with the received data, and the previous version's signatures are
     * carried over only when saveOldSigns is set.
     */
    protected void createOrUpdateIncomingAttachment(Card card, SignedAttachmentInfo signedAttachmentInfo,
                                                    String code, String name, String ext,
                                                    boolean saveOldSigns)
            throws FileStorageException {
        CardAttachment lastVersionCardAttachment = getLastAttachmentVersionWithType(card, code);
        if (lastVersionCardAttachment == null) {
            createIncomingAttachment(card, signedAttachmentInfo, name, code, ext);
        } else {
            CardAttachment cardAttachment = addNewAttachmentVersion(card, lastVersionCardAttachment,
                    signedAttachmentInfo.getData(), false, false, signedAttachmentInfo.getCreationDate(),
                    null, name);
            createIncomingAttachmentSign(cardAttachment, signedAttachmentInfo.getSignatureInfo(),
                    saveOldSigns ? lastVersionCardAttachment.getSignatures() : null);
        }
    }

    protected void createOrUpdateIncomingBuyerTitleAttachment(Card card, SignedAttachmentInfo signedAttachmentInfo)
            throws FileStorageException {
        String name = messages.getMessage(TsDiadocApi.class, "incomingBuyerTitleAttachmentName");
        createOrUpdateIncomingAttachment(card, signedAttachmentInfo, "AttachmentType.incomingBuyerTitle",
                name, BUYER_TITLE_ATTACHMENT_EXT, false);
    }

    protected void createOrUpdateIncomingSignatureRejectionAttachment(Card card,
                                                                      SignedAttachmentInfo signedAttachmentInfo)
            throws FileStorageException {
        String name = messages.getMessage(TsDiadocApi.class, "incomingSignatureRejectionAttachmentName");
        createOrUpdateIncomingAttachment(card, signedAttachmentInfo,
                "AttachmentType.incomingSignatureRejection", name, SIGNATURE_REJECTION_ATTACHMENT_EXT,
                false);
    }

    /**
     * Nothing happens when the card has no outgoing document attachment. Otherwise a new version
     * is added without new data, and it keeps the previous signatures plus the given one.
     */
    protected void updateOutgoingDocumentAttachment(Card card, SignatureInfo signatureInfo)
            throws FileStorageException {
        CardAttachment lastVersionCardAttachment = getLastOutgoingDocumentAttachmentVersion(card);
        if (lastVersionCardAttachment != null) {
            CardAttachment cardAttachment = addNewAttachmentVersion(card, lastVersionCardAttachment, null, false, true,
                    signatureInfo.getCreationDate(), null);
            createIncomingAttachmentSign(cardAttachment, signatureInfo, lastVersionCardAttachment.getSignatures());
        }
    }
}
