package com.telsaria.thesis.core.legaldocintegration.diadoc;
import Diadoc.Api.Proto.Docflow.DocumentWithDocflowProtos;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.LegalDocApi;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationApi;
import com.telsaria.workflow.core.app.WfWorkerAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean its own instance, so injected state is not shared
 * between callers.
 */
@Scope("prototype")
@Component("ts_TsDiadocApi")
public class TsDiadocApi implements LegalDocApi {

    private static Log log = LogFactory.getLog(TsDiadocApi.class);

    /**
     * These are per-run batch caps read through overridable getters. With 200 and 450 pending
     * cards, one run takes 200.
     */
    protected static Integer PROCESS_SIGNING_ATTACHMENTS_GENERATION_REQUIRED_DOCUMENTS_LIMIT = 200;

    protected static Integer PROCESS_PREPARATION_REQUIRED_DOCUMENTS_LIMIT = 200;

    protected static Integer PROCESS_SENDING_PREPARATION_REQUIRED_DOCUMENTS_LIMIT = 200;

    @Inject
    protected LegalDocIntegrationApi legalDocIntegrationApi;

    @Inject
    protected Persistence persistence;

    @Inject
    protected WfWorkerAPI wfWorkerAPI;

    @Inject
    protected PackageDocService packageDocService;

    /**
     * Maps each sending to its document by entity id. A document whose entity id matches no
     * sending is stored under a null key. If two sendings share an entity id, the later one in the
     * list replaces the earlier.
     */
    protected Map<EdmSending, DocumentWithDocflowProtos.DocumentWithDocflow> getDocumentsBySendingMap(List<EdmSending> edmSendings, List<DocumentWithDocflowProtos.DocumentWithDocflow> documentWithDocflows) {
        Map<String, EdmSending> sendingsByEntityId = Maps.newHashMap();
        for (EdmSending edmSending : edmSendings)
            sendingsByEntityId.put(edmSending.getEdmEntityId(), edmSending);
        Map<EdmSending, DocumentWithDocflowProtos.DocumentWithDocflow> map = Maps.newHashMap();
        for (DocumentWithDocflowProtos.DocumentWithDocflow documentWithDocflow : documentWithDocflows)
            map.put(sendingsByEntityId.get(documentWithDocflow.getDocumentId().getEntityId()), documentWithDocflow);
        return map;
    }

    protected Integer getProcessSendingPreparationRequiredDocumentsLimit() {
        return PROCESS_SENDING_PREPARATION_REQUIRED_DOCUMENTS_LIMIT;
    }

    protected void processSendingPreparationRequiredDocuments() throws IOException {
        // Both the first-attempt and the retry state are loaded in one batch, capped by the
        // overridable limit.
        List<Doc> docs = loadDocWithEdmState(Lists.newArrayList("EdmSendingSigningPreparation", "EdmSendingSigningPreparationRetry"), false, getProcessSendingPreparationRequiredDocumentsLimit());
        for (Doc doc : docs) {
            // Each card gets its own transaction, so a failure on one card rolls back only that
            // card and the loop goes on to the next.
            Transaction tx = persistence.getTransaction();
            TsCard card = doc;
            // The retry flag is read before processing, so it picks the activity name used for the
            // Ok signal.
            boolean isRetry = isCardInOneOfEdmSendingStates(card, "EdmSendingSigningPreparationRetry");
            boolean successExecution = false;
            try {
                successExecution = processSendingPreparationRequiredDocument(card);
                if (successExecution)
                    signalExecution(card, getFullEdmActivityName(card.getState(), isRetry ? "EdmSendingSigningPreparationRetry" : "EdmSendingSigningPreparation"), "Ok", Collections.<String, Object>emptyMap());
                tx.commit();
            } catch (Exception e) {
                log.error(String.format("Error while processing sending signing preparation required document for card %s", doc.getId()), e);
            } finally {
                tx.end();
            }
            // The error signal is sent only on the first attempt. A failed retry sends no signal,
            // so the card stays in its retry state.
            if (!successExecution && !isRetry) {
                // This uses a new transaction because the first one has already ended, and without
                // a commit its changes are discarded. The error signal must not depend on the
                // failed work.
                tx = persistence.getTransaction();
                try {
                    signalExecution(card, getFullEdmActivityName(card.getState(), "EdmSendingSigningPreparation"), "Error", Collections.<String, Object>emptyMap());
                    tx.commit();
                } catch (Exception e) {
                    log.error(String.format("Error while signal to error on processing sending signing preparation required document for card %s", doc.getId()), e);
                } finally {
                    tx.end();
                }
            }
        }
    }

    protected boolean processSendingPreparationRequiredDocument(TsCard card) {
        boolean isPackageDoc = card instanceof PackageDoc;
        Doc cardDoc = (Doc) persistence.getEntityManager().reload(Doc.class, card.getId(), "edm-processing");
        Map<String, Object> processVariables = wfWorkerAPI.getProcessVariables(card);
        UUID cardProcId = (UUID) persistence.getTools().getReferenceId(cardDoc, "proc").getValue();
        if (cardProcId == null)
            throw new RuntimeException(String.format("Current process for card \"%s\" is not exists", cardDoc.getId()));
        CardRole signerCardRole = getProcSignerCardRole(cardDoc, cardProcId, processVariables, "signerRole");
        User signerUser = signerCardRole == null ? null : signerCardRole.getUser();
        SubscriberEdm subscriberEdm = legalDocIntegrationApi.loadEdmSubscriber(card);
        if (subscriberEdm == null)
            throw new RuntimeException(String.format("Edm subscriber must be assigned in order to send the document card \"%s\"", cardDoc.getId()));
        try {
            if (isPackageDoc)
                preparePackageDocWithFormalizedDocumentsToSign((PackageDoc) card, signerUser, subscriberEdm);
            else if (isFormalizedDocument(card))
                prepareFormalizedDocumentToSign(card, signerUser, subscriberEdm);
            // A card that is neither a package nor formalized needs no preparation and still
            // counts as a success.
            return true;
        } catch (Exception e) {
            log.error(String.format("Error while processing edm sending signing preparation required document for card %s", card.getId()), e);
            // Only failures inside the preparation calls return false. A missing process or
            // subscriber throws to the caller, which handles it as a failed attempt.
            return false;
        }
    }

    protected Integer getProcessSigningAttachmentsGenerationRequiredDocumentsLimit() {
        return PROCESS_SIGNING_ATTACHMENTS_GENERATION_REQUIRED_DOCUMENTS_LIMIT;
    }

    protected void processSigningAttachmentsGenerationRequiredDocuments() throws IOException {
        // Loads fresh inbound document and package sendings whose card waits in either
        // attachment-generation state, up to the limit.
        List<EdmSending> edmSendings = Lists.newArrayList(loadEdmSendingsWithCardState(EdmState.INBOUND_FRESH, Arrays.asList(EdmSendingType.DOCUMENT, EdmSendingType.PACKAGE), Arrays.asList("EdmResponseSigningAttachmentsGeneration", "EdmResponseSigningAttachmentsGenerationRetry"), getProcessSigningAttachmentsGenerationRequiredDocumentsLimit()));
        for (EdmSending edmSending : edmSendings) {
            Transaction tx = persistence.getTransaction();
            TsCard card = edmSending.getCard();
            boolean isRetry = isCardInOneOfEdmSendingStates(card, "EdmResponseSigningAttachmentsGenerationRetry");
            boolean successExecution = false;
            try {
                successExecution = processSigningAttachmentsGenerationRequiredDocument(card);
                if (successExecution)
                    signalExecution(edmSending, getFullEdmActivityName(card.getState(), isRetry ? "EdmResponseSigningAttachmentsGenerationRetry" : "EdmResponseSigningAttachmentsGeneration"), "Ok", null);
                tx.commit();
            } catch (Exception e) {
                log.error(String.format("Error while processing signing attachments generation required document for edmSending %s", edmSending.getId()), e);
            } finally {
                tx.end();
            }
            // As in the other loops, the error signal is sent only when the first, non-retry
            // attempt fails, and in a separate transaction.
            if (!successExecution && !isRetry) {
                tx = persistence.getTransaction();
                try {
                    signalExecution(edmSending, getFullEdmActivityName(card.getState(), "EdmResponseSigningAttachmentsGeneration"), "Error", null);
                    tx.commit();
                } catch (Exception e) {
                    log.error(String.format("Error while signal to error on processing signing attachments generation required document for edmSending %s", edmSending.getId()), e);
                } finally {
                    tx.end();
                }
            }
        }
    }

    @Nullable
    protected CardRole getProcSignerCardRole(Doc cardDoc, UUID cardProcId, Map<String, Object> processVariables, String processVariableName) {
        // The caller has already checked this, but the method is also safe to call on its own.
        if (cardProcId == null)
            throw new RuntimeException(String.format("Current process for card \"%s\" is not exists", cardDoc.getId()));
        // If the process variable is absent, no role is loaded and null is returned.
        String signerRoleCode = (String) processVariables.get(processVariableName);
        CardRole signerCardRole = null;
        if (signerRoleCode != null)
            signerCardRole = loadCardRole(cardDoc.getId(), cardProcId, signerRoleCode);
        return signerCardRole;
    }

    protected boolean processSigningAttachmentsGenerationRequiredDocument(TsCard card) {
        Map<String, Object> processVariables = wfWorkerAPI.getProcessVariables(card);
        Boolean edmResponseSignatureSignDecision = (Boolean) processVariables.get("edmResponseSignatureSignDecision");
        boolean isPackageDoc = card instanceof PackageDoc;
        // The card is reloaded with the edm-processing view so that process references and
        // attachments are available.
        Doc cardDoc = (Doc) persistence.getEntityManager().reload(Doc.class, card.getId(), "edm-processing");
        List<Doc> allDocs;
        if (isPackageDoc)
            allDocs = packageDocService.getDocumentsByPackageDoc(card.getId(), "edm-processing");
        else allDocs = Lists.newArrayList(cardDoc);
        Map<UUID, EdmSignatureDetails> docsEdmSignatureDetails = new HashMap<>();
        // Keyed by card id, so each document has at most one signature details entry here. A later
        // duplicate replaces an earlier one.
        List<EdmSignatureDetails> edmSignatureDetailsList = loadEdmSignatureDetailsList(allDocs);
        for (EdmSignatureDetails docEdmSignatureDetails : edmSignatureDetailsList)
            docsEdmSignatureDetails.put(docEdmSignatureDetails.getCard().getId(), docEdmSignatureDetails);
        Map<UUID, EdmDocumentFormat> edmDocumentFormats = legalDocIntegrationApi.getEdmDocumentFormatFromEdmSending(card);
        // isFalse matches only an explicit FALSE. A null decision (variable unset) takes the
        // signing branch, the same as TRUE.
        if (BooleanUtils.isFalse(edmResponseSignatureSignDecision)) {
            UUID cardProcId = (UUID) persistence.getTools().getReferenceId(cardDoc, "proc").getValue();
            if (cardProcId == null)
                throw new RuntimeException(String.format("Current process for card \"%s\" is not exists", cardDoc.getId()));
            CardRole signerCardRole = getProcSignerCardRole(cardDoc, cardProcId, processVariables, "signerRole");
            User signerUser = signerCardRole == null ? null : signerCardRole.getUser();
            // The newest finished assignment in the current process supplies the rejection
            // comment. A missing assignment or a null comment aborts the card.
            Assignment lastFinishedAsssignment = getLastFinishedAssignmentComment(card.getId(), cardProcId);
            if (lastFinishedAsssignment == null)
                throw new RuntimeException(String.format("Last finished assignment not found for card \"%s\" (proc \"%s\")", card.getId(), cardProcId));
            String rejectionComment = lastFinishedAsssignment.getComment();
            if (rejectionComment == null)
                throw new RuntimeException(String.format("Last finished assignment for card \"%s\" (proc \"%s\") does not contain a comment", card.getId(), cardProcId));

            List<Doc> docs = getResponseSignatureRequiredDocuments(allDocs);
            Map<UUID, UUID> signatureRejectionAttachmentMap = new HashMap<>();
            for (Doc doc : docs) {
                EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());
                EdmDocumentFormat edmDocumentFormat = edmDocumentFormats.get(doc.getId());
                // Non-formalized documents get no rejection file. The comment is stored and any
                // attachment link on the signature details is cleared.
                if (edmDocumentFormat.equals(EdmDocumentFormat.NON_FORMALIZED)) {
                    if (edmSignatureDetails != null) {
                        edmSignatureDetails.setAttachment(null);
                        edmSignatureDetails.setSignatureComment(rejectionComment);
                        em().merge(edmSignatureDetails);
                    }
                    continue;
                }
                // Throwing here aborts the whole card, including documents already handled in this
                // loop, because the caller does not commit.
                if (legalDocIntegrationApi.isDocumentAlreadySigned(doc))
                    throw new RuntimeException(String.format("Unable to sign the document card \"%s\", response signature was already obtained", doc.getId()));
                FileDescriptor signatureRejectionFile = legalDocIntegrationApi.generateSignatureRejectionFile(doc, rejectionComment, (TsUser) signerUser);
                if (signatureRejectionFile == null)
                    throw new RuntimeException(String.format("Signature rejection file generation failed for document card \"%s\".", doc.getId()));
                // The file descriptor is persisted before the attachment that refers to it is
                // created.
                em().persist(signatureRejectionFile);
                CardAttachment attachment = legalDocIntegrationApi.createOrUpdateSignatureRejectionAttachment(doc, signatureRejectionFile, true);
                if (edmSignatureDetails != null) {
                    edmSignatureDetails.setAttachment(attachment);
                    edmSignatureDetails.setSignatureComment(rejectionComment);
                    em().merge(edmSignatureDetails);
                }
                signatureRejectionAttachmentMap.put(doc.getId(), attachment.getId());
            }
            // Stores document id to rejection attachment id for the workflow. Non-formalized
            // documents are never added to this map.
            processVariables.put("signatureRejectionAttachmentIds", signatureRejectionAttachmentMap);
            processVariables.put("signatureRejectionComment", rejectionComment);
            wfWorkerAPI.setProcessVariables(card, processVariables);
        } else {
            Map<UUID, UUID> incomingEdmAttachmentIdMap = legalDocIntegrationApi.getIncomingEdmAttachmentFromEdmSending(card);
            List<Doc> docs = getResponseSignatureRequiredDocuments(allDocs);
            for (Doc doc : docs) {
                // Removes rejection attachments left by an earlier rejection pass, so a later
                // signing decision leaves no stale rejection file.
                removeGeneratedAttachmentsByType(doc, "AttachmentType.signatureRejection");
                EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());
                EdmDocumentFormat edmDocumentFormat = edmDocumentFormats.get(doc.getId());
                if (edmSignatureDetails != null) {
                    if (edmDocumentFormat.equals(EdmDocumentFormat.NON_FORMALIZED)) {
                        CardAttachment attachmentToSign = null;
                        List<CardAttachment> attachments = doc.getAttachments();
                        // If several attachments match, the last one wins. If none match, the
                        // signature details get a null attachment.
                        for (CardAttachment attachment : attachments)
                            if (attachment.getId().equals(incomingEdmAttachmentIdMap.get(doc.getId())))
                                attachmentToSign = attachment;
                        edmSignatureDetails.setAttachment(attachmentToSign);
                        edmSignatureDetails.setSignatureComment(null);
                        em().merge(edmSignatureDetails);
                        continue;
                    }
                    // The buyer title is preferred, and the incoming formalized file is used only
                    // when no buyer title exists.
                    CardAttachment attachmentToSign = getLastAttachmentVersionWithType(doc, "AttachmentType.buyerTitle");
                    if (attachmentToSign == null)
                        attachmentToSign = getLastAttachmentVersionWithType(doc, "AttachmentType.incomingFD");
                    edmSignatureDetails.setAttachment(attachmentToSign);
                    edmSignatureDetails.setSignatureComment(null);
                    em().merge(edmSignatureDetails);
                }
            }
        }
        return true;
    }

    /**
     * Ordered by finish time descending, so the first result is the most recently finished
     * assignment.
     */
    protected Assignment getLastFinishedAssignmentComment(UUID cardId, UUID cardProcId) {
        return em().createQuery("select a from ts$Assignment a " +
                "where a.card.id = :cardId " +
                "and a.proc.id = :cardProcId " +
                "and a.finished is not null " +
                "order by a.finished desc", Assignment.class)
                .setParameter("cardId", cardId)
                .setParameter("cardProcId", cardProcId)
                .setViewName("assignment-comment")
                .getFirstResult();
    }

    protected Integer getProcessPreparationRequiredDocumentsLimit() {
        return PROCESS_PREPARATION_REQUIRED_DOCUMENTS_LIMIT;
    }

    protected void processPreparationRequiredDocuments() throws IOException {
        // Fresh inbound document and package sendings in either response-signing preparation
        // state, capped by the limit.
        List<EdmSending> edmSendings =
                Lists.newArrayList(loadEdmSendingsWithCardState(EdmState.INBOUND_FRESH, Arrays.asList(EdmSendingType.DOCUMENT, EdmSendingType.PACKAGE),
                        Arrays.asList("EdmResponseSigningPreparation", "EdmResponseSigningPreparationRetry"), getProcessPreparationRequiredDocumentsLimit()));
        for (EdmSending edmSending : edmSendings) {
            Transaction tx = persistence.getTransaction();
            TsCard card = edmSending.getCard();
            boolean isRetry = isCardInOneOfEdmSendingStates(card, "EdmResponseSigningPreparationRetry");
            boolean successExecution = false;
            try {
                successExecution = processPreparationRequiredDocument(card);
                if (successExecution)
                    signalExecution(edmSending, getFullEdmActivityName(card.getState(), isRetry ? "EdmResponseSigningPreparationRetry" : "EdmResponseSigningPreparation"), "Ok", null);
                tx.commit();
            } catch (Exception e) {
                log.error(String.format("Error while processing preparation required document for edmSending %s", edmSending.getId()), e);
            } finally {
                tx.end();
            }
            // The error signal is sent only on a failed non-retry attempt. It runs in a fresh
            // transaction so the rolled-back work does not affect it.
            if (!successExecution && !isRetry) {
                tx = persistence.getTransaction();
                try {
                    signalExecution(edmSending, getFullEdmActivityName(card.getState(), "EdmResponseSigningPreparation"), "Error", null);
                    tx.commit();
                } catch (Exception e) {
                    log.error(String.format("Error while signal to error on processing preparation required document for edmSending %s", edmSending.getId()), e);
                } finally {
                    tx.end();
                }
            }
        }
    }

    protected boolean processPreparationRequiredDocument(TsCard card) {
        boolean isPackageDoc = card instanceof PackageDoc;
        Map<String, Object> processVariables = wfWorkerAPI.getProcessVariables(card);
        // These are per-document lookups keyed by document id, taken from the sending of this
        // card.
        Map<UUID, EdmDocumentFormat> edmDocumentFormats = legalDocIntegrationApi.getEdmDocumentFormatFromEdmSending(card);
        Map<UUID, UUID> incomingEdmAttachmentIdMap = legalDocIntegrationApi.getIncomingEdmAttachmentFromEdmSending(card);
        AcceptanceData acceptanceData = legalDocIntegrationApi.loadCardAcceptanceData(card);
        Doc cardDoc = (Doc) persistence.getEntityManager().reload(Doc.class, card.getId(), "edm-processing");
        UUID cardProcId = (UUID) persistence.getTools().getReferenceId(cardDoc, "proc").getValue();
        if (cardProcId == null)
            throw new RuntimeException(String.format("Current process for card \"%s\" is not exists", cardDoc.getId()));

        CardRole signerCardRole = getProcSignerCardRole(cardDoc, cardProcId, processVariables, "signerRole");

        List<Doc> allDocs;
        if (isPackageDoc)
            allDocs = packageDocService.getDocumentsByPackageDoc(card.getId(), "edm-processing");
        else allDocs = Lists.newArrayList(cardDoc);

        // Stops at the first document whose preparation returns false, and later documents are
        // left unprocessed.
        for (Doc doc : allDocs) {
            EdmDocumentFormat edmDocumentFormat = edmDocumentFormats.get(doc.getId());
            if (edmDocumentFormat.equals(EdmDocumentFormat.NON_FORMALIZED)) {
                if (!processPreparationRequiredNonFormalizedDocument(incomingEdmAttachmentIdMap, doc, signerCardRole))
                    return false;
            } else {
                // Formalized documents are prepared only when the sending requires a response
                // signature. Otherwise they are skipped.
                if (cardDoc.getEdmSending().getResponseSignatureRequired()) {
                    if (!processPreparationRequiredFormalizedDocument(acceptanceData, doc, signerCardRole))
                        return false;
                }
            }
        }

        // Acceptance data is copied only for packages that have at least one formalized document
        // needing a response signature. A single card does not get this step.
        if (cardDoc.getEdmSending().getResponseSignatureRequired()) {
            List<Doc> docs = getResponseSignatureRequiredDocuments(getFormalizedDocuments(edmDocumentFormats, allDocs));
            if (docs.size() > 0)
                if (isPackageDoc) {
                    copyAcceptanceDataToDocs(acceptanceData, edmDocumentFormats, allDocs);
                }
        }
        return true;
    }

    @Nullable
    protected CardRole loadCardRole(UUID cardId, UUID cardProcId, String roleCode) {
        // If several roles match, an arbitrary one is returned because the query has no ordering.
        return em().createQuery("select cr from wf$CardRole cr " +
                "where cr.card.id = :cardId " +
                "and cr.procRole.proc.id = :cardProcId " +
                "and cr.procRole.code = :roleCode", CardRole.class)
                .setParameter("cardId", cardId)
                .setParameter("cardProcId", cardProcId)
                .setParameter("roleCode", roleCode)
                .setViewName("card-edit")
                .getFirstResult();
    }

    @Nullable
    protected List<CardRole> loadCardRoles(UUID cardId, UUID cardProcId, String roleCode) {
        // Returns every matching role, unlike loadCardRole, which returns only the first.
        return em().createQuery("select cr from wf$CardRole cr " +
                "where cr.card.id = :cardId " +
                "and cr.procRole.proc.id = :cardProcId " +
                "and cr.procRole.code = :roleCode", CardRole.class)
                .setParameter("cardId", cardId)
                .setParameter("cardProcId", cardProcId)
                .setParameter("roleCode", roleCode)
                .setViewName("card-edit")
                .getResultList();
    }

    /**
     * This always returns true. When no attachment matches the incoming id, no signature details
     * are created or updated.
     */
    protected boolean processPreparationRequiredNonFormalizedDocument(Map<UUID, UUID> incomingEdmAttachmentIdMap, Doc doc, CardRole signerCardRole) {
        CardAttachment attachmentToSign = null;
        List<CardAttachment> attachments = doc.getAttachments();
        for (CardAttachment attachment : attachments)
            if (attachment.getId().equals(incomingEdmAttachmentIdMap.get(doc.getId())))
                attachmentToSign = attachment;
        if (attachmentToSign != null) {
            // A missing signer role leaves the signature details without a user.
            User user = signerCardRole == null ? null : signerCardRole.getUser();
            legalDocIntegrationApi.createOrUpdateEdmSignatureDetails(doc, attachmentToSign,
                    user, null, null);
        }
        return true;
    }
}
