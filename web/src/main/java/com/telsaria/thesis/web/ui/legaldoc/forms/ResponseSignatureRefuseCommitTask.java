/*
 * Builds signature rejection attachments off the UI thread for documents whose EDM sending asks
 * for a response signature. The constructor keeps the inputs and fetches services by bean name.
 * run picks either the package's children or the single card and filters them. For each formalized
 * document it generates a rejection file, attaches it and links it to that document's signature
 * details, returning a map from document id to attachment. Messages raised during run are queued
 * and shown in done, which then hands the result to the owning ResponseSignatureRefuseForm;
 * cancel, timeout and exception callbacks are forwarded to that form too.
 */
package com.telsaria.thesis.web.ui.legaldoc.forms;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.components.ContentMode;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.AttachmentService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.BooleanUtils;

/**
 * Background task that creates signature rejection attachments for each document needing a
 * response signature, reporting the count of processed documents as progress.
 */
public class ResponseSignatureRefuseCommitTask extends BackgroundTask<Integer, Map<UUID, CardAttachment>> {
    /**
     * Chooses the input set in run: true processes childDocs, false processes only card.
     */
    protected boolean isPackageDoc;
    protected Doc card;
    protected List<Doc> childDocs;
    /**
     * Both maps are keyed by document id. A missing signature details entry is tolerated, but a
     * missing format entry is not; the details objects are changed in place, so whoever holds them
     * sees the new attachment.
     */
    protected Map<UUID, EdmSignatureDetails> docsEdmSignatureDetails;
    protected Map<UUID, EdmDocumentFormat> edmDocumentFormats;
    protected String comment;
    protected Metadata metadata;
    protected LegalDocIntegrationService legalDocIntegrationService;
    protected UserSession userSession;
    protected AttachmentService attachmentService;
    protected Messages messages;
    protected Notifications notifications;

    /**
     * Filled only by run and read only by done, so it carries messages across the thread switch.
     */
    protected List<String> pendingNotifications;

    protected ResponseSignatureRefuseCommitTask(long timeout, TimeUnit timeUnit, Screen ownerScreen, Notifications notifications,
                                                boolean isPackageDoc, Doc card, List<Doc> childDocs,
                                                Map<UUID, EdmSignatureDetails> docsEdmSignatureDetails,
                                                Map<UUID, EdmDocumentFormat> edmDocumentFormats,
                                                UserSession userSession, String comment) {
        super(timeout, timeUnit, ownerScreen);
        // Callbacks cast the owner screen to ResponseSignatureRefuseForm, so any other owner is
        // rejected at construction.
        if (ownerScreen != null && ownerScreen instanceof ResponseSignatureRefuseForm) {
            this.isPackageDoc = isPackageDoc;
            this.card = card;
            this.childDocs = childDocs;
            this.docsEdmSignatureDetails = docsEdmSignatureDetails;
            this.edmDocumentFormats = edmDocumentFormats;
            this.comment = comment;
            this.notifications = notifications;

            metadata = AppBeans.get("cuba_Metadata");
            messages = AppBeans.get("cuba_Messages");
            legalDocIntegrationService = AppBeans.get("thesis_LegalDocIntegrationService");
            this.userSession = userSession;
            attachmentService = AppBeans.get("ts_AttachmentService");
            pendingNotifications = new ArrayList<>(1);
        } else
            throw new IllegalArgumentException("ownerScreen must be instance of ResponseSignatureRefuseForm class");
    }

    @Override
    public Map<UUID, CardAttachment> run(TaskLifeCycle<Integer> taskLifeCycle) throws Exception {
        // Non-formalized documents never get an entry here, so the map can be smaller than the
        // number of processed documents.
        Map<UUID, CardAttachment> signatureRejectionAttachmentMap = new HashMap<>();
        // For a package the children are processed, not the package card itself.
        List<Doc> allDocs = isPackageDoc ? childDocs : Lists.newArrayList(card);
        List<Doc> docs = getResponseSignatureRequiredDocuments(allDocs);

        // Every processed document is counted, formalized or not; with three documents the
        // published values are 1, 2 and 3.
        Integer progressCounter = 0;
        for (Doc doc : docs) {
            EdmSignatureDetails edmSignatureDetails = docsEdmSignatureDetails.get(doc.getId());
            EdmDocumentFormat edmDocumentFormat = edmDocumentFormats.get(doc.getId());
            // Throws if a document has no format entry in edmDocumentFormats. Non-formalized
            // documents get no rejection file; their signature details just lose the attachment.
            if (edmDocumentFormat.equals(EdmDocumentFormat.NON_FORMALIZED)) {
                if (edmSignatureDetails != null)
                    edmSignatureDetails.setAttachment(null);
            } else {
                // One already-signed or failed document aborts the whole run with a null result.
                // Attachments made for earlier documents stay in place, and done still shows the
                // queued message.
                if (legalDocIntegrationService.isDocumentAlreadySigned(doc)) {
                    addPendingNotification(formatMessage("ResponseSignature.specificDocumentAlreadySigned", doc.getDescription()));
                    return null;
                }

                // The rejection file is authored as the current user, or the substituted user when
                // a substitution is active.
                FileDescriptor signatureRejectionFile = legalDocIntegrationService
                        .generateSignatureRejectionFile(doc, getComment(), (TsUser) userSession.getCurrentOrSubstitutedUser());
                if (signatureRejectionFile == null) {
                    addPendingNotification(formatMessage("ResponseSignatureRefuseForm.specificSignatureRejectionGenerationFailed",
                            doc.getDescription()));
                    return null;
                }

                // The attachment is linked to the signature details and recorded under the
                // document id, so the caller can find it both ways.
                CardAttachment attachment = createAttachment(doc, signatureRejectionFile);
                if (edmSignatureDetails != null)
                    edmSignatureDetails.setAttachment(attachment);
                signatureRejectionAttachmentMap.put(doc.getId(), attachment);

            }

            // Progress is published after each document, and interruption is checked only between
            // documents.
            taskLifeCycle.publish(++progressCounter);
            // An interrupted run returns null and drops the map, although attachments already
            // created for earlier documents remain.
            if (taskLifeCycle.isInterrupted())
                return null;
        }

        return signatureRejectionAttachmentMap;
    }

    private String getComment() {
        return comment;
    }

    protected CardAttachment createAttachment(Card doc, FileDescriptor fileDescriptor) {
        // Delegates to the integration service, which creates the rejection attachment on the
        // given card or updates an existing one.
        return legalDocIntegrationService.createOrUpdateSignatureRejectionAttachment(doc, fileDescriptor, false);
    }

    /**
     * Messages are queued because run works off the UI thread; they are shown in done.
     */
    protected void addPendingNotification(String caption) {
        pendingNotifications.add(caption);
    }

    /**
     * Each queued caption is shown as an error in queue order; since run returns right after
     * queuing, at most one appears per run.
     */
    protected void showPendingNotifications() {
        for (String warn : pendingNotifications) {
            showNotification(warn, Notifications.NotificationType.ERROR);
        }
    }

    protected void showNotification(String caption, Notifications.NotificationType type) {
        showNotification(caption, type, ContentMode.TEXT);
    }

    /**
     * Builds and shows the notification through the injected Notifications API, with the caption
     * rendered in the given content mode.
     */
    protected void showNotification(String caption, Notifications.NotificationType type, ContentMode contentMode) {
        notifications
                .create()
                .withCaption(caption)
                .withContentMode(contentMode)
                .withType(type)
                .show();
    }

    protected String formatMessage(String key, Object... params) {
        // Message keys are resolved against the owner screen's class, so they must live in that
        // screen's message pack.
        return messages.formatMessage(getOwnerScreen().getClass(), key, params);
    }

    /**
     * Uses the same owner-screen message pack as formatMessage, without parameters.
     */
    protected String getMessage(String key) {
        return messages.getMessage(getOwnerScreen().getClass(), key);
    }

    protected List<Doc> getResponseSignatureRequiredDocuments(Collection<? extends Doc> docs) {
        List<Doc> resList = new ArrayList<>(docs.size());
        for (Doc doc : docs) {
            // Assumes every document has an EdmSending; a null flag counts as false.
            if (BooleanUtils.isTrue(doc.getEdmSending().getResponseSignatureRequired()))
                resList.add(doc);
        }
        // Input order is kept, so documents are processed and counted in the order the caller
        // supplied.
        return resList;
    }

    @Override
    public void done(Map<UUID, CardAttachment> result) {
        // Queued messages are shown before the result is handed over, so a null result still tells
        // the user why the run stopped.
        showPendingNotifications();
        ((ResponseSignatureRefuseForm) getOwnerScreen()).commitTaskDone(result);
    }

    /**
     * Cancellation is left entirely to the form; this task shows no notifications for it.
     */
    @Override
    public void canceled() {
        ((ResponseSignatureRefuseForm) getOwnerScreen()).commitTaskCanceled();
    }

    @Override
    public boolean handleTimeoutException() {
        // The form's boolean answer is returned as is, telling the executor whether the timeout
        // was handled.
        return ((ResponseSignatureRefuseForm) getOwnerScreen()).commitTaskHandleTimeoutException();
    }

    @Override
    public boolean handleException(Exception ex) {
        // Exceptions thrown in run, including one from a missing format entry, reach the form
        // here, and its answer is returned unchanged.
        return ((ResponseSignatureRefuseForm) getOwnerScreen()).commitTaskHandleException(ex);
    }
}
