/*
 * Finishes processing of EDM documents for a card, or for each child of a package, as a background
 * task. run handles each document by its format: for non-formalized ones it records signature
 * details on the incoming attachment, and for formalized ones that need a response signature it
 * generates a buyer title. It publishes progress after each document. It then commits the
 * acceptance frame on the UI thread and, for packages, copies the acceptance data to the
 * qualifying children. Failure messages are queued and shown in done, and every outcome is
 * forwarded to the owning EdmDocumentProcessingForm.
 */
package com.telsaria.thesis.web.ui.legaldoc.forms.processing;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.components.ContentMode;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.BackgroundWorker;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.executors.UIAccessor;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.BooleanUtils;

/**
 * Progress values are counts of processed documents; the result tells whether every step
 * succeeded.
 */
public class EdmDocumentProcessingCommitTask extends BackgroundTask<Integer, Boolean> {

    protected boolean isPackageDoc;
    protected Doc card;
    protected List<Doc> childDocs;
    protected Map<UUID, EdmDocumentFormat> edmDocumentFormats;
    protected boolean responseSignatureRequired;

    protected AcceptanceFrame acceptanceFrame;
    protected AcceptanceData acceptanceData;

    protected DataSupplier dataSupplier;

    /**
     * Maps a document id to the id of the incoming attachment that should be signed.
     */
    protected Map<UUID, UUID> incomingEdmAttachmentIdMap;
    protected CardRole signerCardRole;
    protected Boolean generateBuyerTitles;

    protected Metadata metadata;
    protected LegalDocIntegrationService legalDocIntegrationService;
    protected Messages messages;
    protected Notifications notifications;
    protected UIAccessor uiAccessor;
    /**
     * Messages are collected during run and shown later in done, in the order they were added.
     */
    protected List<String> pendingNotifications;

    protected EdmDocumentProcessingCommitTask(long timeout, TimeUnit timeUnit, Screen ownerScreen, Notifications notifications,
                                              boolean isPackageDoc, Doc card, List<Doc> childDocs,
                                              Map<UUID, EdmDocumentFormat> edmDocumentFormats,
                                              boolean responseSignatureRequired, AcceptanceFrame acceptanceFrame,
                                              DataSupplier dataSupplier, Map<UUID, UUID> incomingEdmAttachmentIdMap,
                                              CardRole signerCardRole, Boolean generateBuyerTitles) {
        // The owner must be an EdmDocumentProcessingForm, because done, canceled and both
        // exception handlers cast it to that type.
        super(timeout, timeUnit, ownerScreen); // screen must not be null

        if (ownerScreen == null || !(ownerScreen instanceof EdmDocumentProcessingForm)) {
            throw new IllegalArgumentException("ownerScreen must be instance of EdmDocumentProcessingForm class");
        }

        this.isPackageDoc = isPackageDoc;
        this.card = card;
        this.childDocs = childDocs;
        this.edmDocumentFormats = edmDocumentFormats;
        this.responseSignatureRequired = responseSignatureRequired;
        this.acceptanceFrame = acceptanceFrame;
        // Reads the frame's current item, so the frame must be initialized before the task is
        // built.
        this.acceptanceData = acceptanceFrame.getAcceptanceData();
        this.dataSupplier = dataSupplier;
        this.incomingEdmAttachmentIdMap = incomingEdmAttachmentIdMap;
        this.signerCardRole = signerCardRole;
        this.generateBuyerTitles = generateBuyerTitles;
        this.notifications = notifications;

        this.metadata = AppBeans.get(Metadata.NAME);
        this.messages = AppBeans.get(Messages.NAME);
        this.legalDocIntegrationService = AppBeans.get("thesis_LegalDocIntegrationService");

        this.pendingNotifications = new ArrayList<>(1);

        // The accessor is taken here so that run can later execute frame code on the UI thread.
        BackgroundWorker backgroundWorker = AppBeans.get(BackgroundWorker.NAME);
        this.uiAccessor = backgroundWorker.getUIAccessor();
    }

    @Override
    public Boolean run(TaskLifeCycle<Integer> taskLifeCycle) throws Exception {
        Integer progressCounter = 0;
        // A package works on its children; any other card works on itself alone.
        List<Doc> allDocs = isPackageDoc ? childDocs : Lists.newArrayList(card);

        // When titles are not generated, no per-document work is done and no progress is
        // published.
        if (generateBuyerTitles){
            for (Doc doc : allDocs){
                EdmDocumentFormat edmDocumentFormat = edmDocumentFormats.get(doc.getId());
                // The first document that fails stops the loop with false; work already done for
                // earlier documents stays.
                if (edmDocumentFormat.equals(EdmDocumentFormat.NON_FORMALIZED)) {
                    if (!commitForNonFormalizedDocument(doc)) return false;
                } else if (!commitForFormalizedDocumentForm(doc)) return false;

                // Example: after the third document, 3 is published.
                taskLifeCycle.publish(++progressCounter);

                // Interruption is checked only between documents, so the current document always
                // completes.
                if (taskLifeCycle.isInterrupted()) {
                    return false;
                }
            }
        }

        // The frame is committed only if at least one formalized document needs a response
        // signature.
        if (responseSignatureRequired) {
            List<Doc> docs = getResponseSignatureRequiredDocuments(getFormalizedDocuments(allDocs));
            if (docs.size() > 0) {
                boolean[] committed = new boolean[1];
                // Blocks until the UI thread has run the commit; the one-element array lets the
                // lambda hand back its result.
                uiAccessor.accessSynchronously(() -> committed[0] = acceptanceFrame.commit());
                if (!committed[0]) {
                    return false;
                }

                // Copying applies only to packages with titles generated, since a single card's
                // record is the frame's own.
                if (generateBuyerTitles && isPackageDoc){
                    copyAcceptanceDataToDocs();
                }
            }
        }

        return true;
    }

    /**
     * The attachment whose id matches the map entry for this document is chosen; if none matches,
     * nothing is recorded and the method still succeeds. A null signer role passes a null user.
     */
    protected boolean commitForNonFormalizedDocument(Doc doc){
        CardAttachment attachmentToSign = null;
        List<CardAttachment> attachments = doc.getAttachments();
        for (CardAttachment attachment : attachments){
            if (attachment.getId().equals(incomingEdmAttachmentIdMap.get(doc.getId()))){
                attachmentToSign = attachment;
            }
        }

        if (attachmentToSign != null){
            User user = signerCardRole == null ? null : signerCardRole.getUser();

            legalDocIntegrationService.createOrUpdateEdmSignatureDetails(doc, attachmentToSign,
                    user, null, null);
        }

        return true;
    }

    /**
     * Generation happens only when both the task flag and the document's own flag require a
     * response signature; a null attachment or an exception queues a warning and returns false.
     * Every other document succeeds unchanged.
     */
    protected boolean commitForFormalizedDocumentForm(Doc doc){
        if (responseSignatureRequired && BooleanUtils.isTrue(doc.getEdmSending().getResponseSignatureRequired())){
            CardAttachment attachment;
            try {
                attachment = legalDocIntegrationService.generateAndUpdateBuyerTitle(doc, acceptanceData,
                        (TsUser) signerCardRole.getUser());

                if (attachment == null){
                    addPendingNotification(getMessage("AcceptanceForm.buyerTitleGenerationFailed"));
                }
            } catch (Exception e){
                addPendingNotification(getMessage("AcceptanceForm.buyerTitleGenerationFailed"));

                return false;
            }

            return attachment != null;
        }
        return true;
    }

    protected void addPendingNotification(String caption){
        pendingNotifications.add(caption);
    }

    protected void showPendingNotifications(){
        for (String warn : pendingNotifications){
            showNotification(warn, Notifications.NotificationType.WARNING);
        }
    }

    protected void showNotification(String caption, Notifications.NotificationType type) {
        showNotification(caption, type, ContentMode.TEXT);
    }

    protected void showNotification(String caption, Notifications.NotificationType type, ContentMode contentMode) {
        notifications.create().withCaption(caption).withContentMode(contentMode).withType(type).show();
    }

    /**
     * Message keys are resolved against the owner screen's class.
     */
    protected String getMessage(String key){
        return messages.getMessage(getOwnerScreen().getClass(), key);
    }

    /**
     * Each formalized child that needs a response signature gets its stored record, or a new one,
     * overwritten with the frame's values and pointed at that child. All of them are saved in one
     * commit.
     */
    protected void copyAcceptanceDataToDocs(){
        CommitContext commitContext = new CommitContext();
        List<Doc> docs = getResponseSignatureRequiredDocuments(getFormalizedDocuments(childDocs));
        AcceptanceData docAcceptanceData;
        for (Doc doc : docs){
            docAcceptanceData = legalDocIntegrationService.loadCardAcceptanceData(doc);

            if (docAcceptanceData == null){
                docAcceptanceData = metadata.create(AcceptanceData.class);
                docAcceptanceData.copyFrom(acceptanceData);
                docAcceptanceData.setCard(doc);

                commitContext.getCommitInstances().add(docAcceptanceData);
            } else {
                docAcceptanceData.copyFrom(acceptanceData);
                docAcceptanceData.setCard(doc);

                commitContext.getCommitInstances().add(docAcceptanceData);
            }
        }

        dataSupplier.commit(commitContext);
    }

    /**
     * Example: formats {A: NON_FORMALIZED, B: formalized, C: absent} keep only B; documents with
     * no format are dropped.
     */
    protected List<Doc> getFormalizedDocuments(Collection<? extends Doc> docs){
        List<Doc> resList = new ArrayList<>(docs.size());
        for (Doc doc : docs){
            EdmDocumentFormat format = edmDocumentFormats.get(doc.getId());
            if (format != null && !EdmDocumentFormat.NON_FORMALIZED.equals(format)){
                resList.add(doc);
            }
        }
        return resList;
    }

    /**
     * A null flag counts as false, so such documents are excluded.
     */
    protected List<Doc> getResponseSignatureRequiredDocuments(Collection<? extends Doc> docs){
        List<Doc> resList = new ArrayList<>(docs.size());
        for (Doc doc : docs){
            if(BooleanUtils.isTrue(doc.getEdmSending().getResponseSignatureRequired())){
                resList.add(doc);
            }
        }
        return resList;
    }

    @Override
    public void done(Boolean result) {
        showPendingNotifications();
        ((EdmDocumentProcessingForm)getOwnerScreen()).commitTaskDone(result);
    }

    @Override
    public void canceled() {
        ((EdmDocumentProcessingForm)getOwnerScreen()).commitTaskCanceled();
    }

    /**
     * The form's answer decides whether the timeout counts as handled.
     */
    @Override
    public boolean handleTimeoutException() {
        return ((EdmDocumentProcessingForm)getOwnerScreen()).commitTaskHandleTimeoutException();
    }

    @Override
    public boolean handleException(Exception ex) {
        return ((EdmDocumentProcessingForm)getOwnerScreen()).commitTaskHandleException(ex);
    }
}
