/*
 * Runs the preparation of a card for signing in the EDM sending transition and reports the outcome
 * to the owning EdmSendingTransitionForm. The run method prepares either a whole package document
 * or a single formalized document for the signer's user. It turns any failure into a queued
 * warning and a false result. The done callback shows the queued warnings and then passes the
 * result to the form. The canceled, timeout and exception callbacks are all delegated to the same
 * form.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.components.ContentMode;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EdmSendingTransitionCommitTask extends BackgroundTask<Integer, Boolean> {

    protected boolean isPackageDoc;
    protected Card card;
    protected SubscriberEdm subscriberEdm;
    protected CardRole signerCardRole;
    protected LegalDocIntegrationService legalDocIntegrationService;
    protected Messages messages;
    protected Notifications notifications;


    /**
     * Warnings gathered in run and shown in done; the initial capacity is one because run adds at
     * most one entry.
     */
    protected List<String> pendingNotifications;

    protected EdmSendingTransitionCommitTask(long timeout, TimeUnit timeUnit,
                                          Screen ownerScreen,
                                          Notifications notifications,
                                          boolean isPackageDoc,
                                          Card card,
                                          SubscriberEdm subscriberEdm,
                                          CardRole signerCardRole) {
        super(timeout, timeUnit, ownerScreen);
        // Owners that are null or not an EdmSendingTransitionForm are rejected, because every
        // callback below casts the owner to that class.
        if (ownerScreen == null || !(ownerScreen instanceof EdmSendingTransitionForm))
            throw new IllegalArgumentException("ownerScreen must be instance of EdmSendingTransitionForm class");
        this.isPackageDoc = isPackageDoc;
        this.card = card;
        this.subscriberEdm = subscriberEdm;
        this.signerCardRole = signerCardRole;
        this.notifications = notifications;
        // Both services are fetched by bean name in the constructor, so they are available when
        // run executes.
        legalDocIntegrationService = (LegalDocIntegrationService) AppBeans.get("thesis_LegalDocIntegrationService");
        messages = (Messages) AppBeans.get("cuba_Messages");
        pendingNotifications = new ArrayList<>(1);
    }

    @Override
    public Boolean run(TaskLifeCycle<Integer> taskLifeCycle) throws Exception {
        try {
            // A package document is always prepared. A plain card is prepared only when it is
            // formalized, and a non-formalized card does nothing and still returns true.
            if (isPackageDoc) {
                legalDocIntegrationService.preparePackageDocWithFormalizedDocumentsToSign(subscriberEdm, (PackageDoc) card, signerCardRole.getUser());
            } else if (isFormalizedDocument(card)) {
                legalDocIntegrationService.prepareFormalizedDocumentToSign(subscriberEdm, card, signerCardRole.getUser());
            }
        } catch (Exception e) {
            // Any exception from preparation becomes one warning from the owner's message pack and
            // a false result; the exception text itself is not shown.
            addPendingNotification(formatMessage("errorWhilePreparingDocumentToSend"));
            return false;
        }
        return true;
    }

    protected void addPendingNotification(String caption) {
        pendingNotifications.add(caption);
    }

    protected void showPendingNotifications() {
        for(String warn : pendingNotifications) {
            showNotification(warn, Notifications.NotificationType.WARNING);
        }
    }

    protected void showNotification(String caption, Notifications.NotificationType type) {
        showNotification(caption, type, ContentMode.TEXT);
    }

    protected void showNotification(String caption, Notifications.NotificationType type, ContentMode contentMode) {
        notifications.create()
                .withCaption(caption)
                .withContentMode(contentMode)
                .withType(type)
                .show();
    }

    protected String formatMessage(String key, Object ... params) {
        // Keys are resolved against the owner screen's class, so they must exist in that form's
        // message pack.
        return messages.formatMessage(getOwnerScreen().getClass(), key, params);
    }

    protected boolean isFormalizedDocument(Card doc) {
        // Any format other than NON_FORMALIZED counts as formalized; for example, a null format
        // also returns true, because NON_FORMALIZED.equals(null) is false.
        return ! EdmDocumentFormat.NON_FORMALIZED.equals(legalDocIntegrationService.getEdmDocumentFormat(doc));
    }


    @Override
    public void done(Boolean result) {
        // Warnings appear before the form receives the result, so the form's handling of false
        // runs after the user has been told about the failure.
        showPendingNotifications();
        ((EdmSendingTransitionForm) getOwnerScreen()).commitTaskDone(result);
    }

    @Override
    public void canceled() {
        ((EdmSendingTransitionForm) getOwnerScreen()).commitTaskCanceled();
    }

    public boolean handleTimeoutException() {
        // The boolean from the form is returned unchanged as this task's answer to the timeout.
        return ((EdmSendingTransitionForm) getOwnerScreen()).commitTaskHandleTimeoutException();
    }

    public boolean handleException(Exception ex) {
        // The form decides how the exception is handled, and its boolean is returned unchanged.
        return ((EdmSendingTransitionForm) getOwnerScreen()).commitTaskHandleException(ex);
    }
}
