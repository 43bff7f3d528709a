/*
 * A background task, owned by an EdmResponseSignatureForm, that checks whether any document
 * needing a response signature is already signed. run works out the documents: the package's
 * children, or the single card. It keeps those whose responseSignatureRequired flag is true and
 * asks LegalDocIntegrationService about each one, publishing progress as it goes. Error texts are
 * collected during run and shown only from done. done, canceled and the timeout and exception
 * handlers all hand off to matching methods on the owner form.
 */
package com.telsaria.thesis.web.ui.legaldoc.forms;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.components.ContentMode;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.BooleanUtils;

public class EdmResponseSignatureCommitTask extends BackgroundTask<Integer, Boolean> {
    protected boolean isPackageDoc;
    protected Doc card;
    protected List<Doc> childDocs;

    protected Messages messages;
    protected Notifications notifications;
    protected LegalDocIntegrationService legalDocIntegrationService;

    protected List<String> pendingNotifications;

    protected EdmResponseSignatureCommitTask(long timeout, TimeUnit timeUnit, Screen ownerScreen,
                                             Notifications notifications,
                                             boolean isPackageDoc, Doc card, List<Doc> childDocs) {
        super(timeout, timeUnit, ownerScreen);

        // The owner must be this form type, because done, canceled and both exception handlers
        // cast it to EdmResponseSignatureForm.
        if (!(ownerScreen instanceof EdmResponseSignatureForm)) {
            throw new IllegalArgumentException("ownerScreen must be instance of EdmResponseSignatureForm class");
        }

        this.isPackageDoc = isPackageDoc;
        this.card = card;
        this.childDocs = childDocs;

        this.notifications = notifications;
        this.messages = AppBeans.get(Messages.NAME);
        this.legalDocIntegrationService = AppBeans.get("thesis_LegalDocIntegrationService");

        // A capacity of 1 is enough, because run queues at most one message and then returns.
        this.pendingNotifications = new ArrayList<>(1);
    }

    @Override
    public Boolean run(TaskLifeCycle<Integer> taskLifeCycle) throws Exception {
        // A package checks its child documents; any other card is wrapped in a one-element list.
        List<Doc> allDocs = isPackageDoc ? childDocs : Lists.newArrayList(card);
        List<Doc> docs = getResponseSignatureRequiredDocuments(allDocs);

        // The count goes up only after a document passes the check. With 5 documents, publish
        // sends 1, 2 and so on, and it stops early if a document is already signed.
        Integer progressCounter = 0;
        for (Doc doc : docs) {
            if (legalDocIntegrationService.isDocumentAlreadySigned(doc)) {
                addPendingNotification(formatMessage("ResponseSignature.specificDocumentAlreadySigned",
                        doc.getDescription()));
                // The first signed document ends the run with false, and its message waits for
                // done.
                return false;
            }

            taskLifeCycle.publish(++progressCounter);

            // Interruption is checked after each document and returns null, a result distinct from
            // true and false.
            if (taskLifeCycle.isInterrupted())
                return null;
        }

        // true also covers an empty list, for example when no document requires a response
        // signature.
        return true;
    }

    protected void addPendingNotification(String caption) {
        pendingNotifications.add(caption);
    }

    protected void showPendingNotifications() {
        for (String warn : pendingNotifications) {
            showNotification(warn, Notifications.NotificationType.ERROR);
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

    protected String formatMessage(String key, Object... params) {
        // Keys are resolved against the message bundle of the owner screen's class, not this
        // task's.
        return messages.formatMessage(getOwnerScreen().getClass(), key, params);
    }

    protected List<Doc> getResponseSignatureRequiredDocuments(Collection<? extends Doc> docs) {
        List<Doc> resList = new ArrayList<>(docs.size());

        for (Doc doc : docs) {
            // Throws NullPointerException when a document has no EdmSending; a null flag counts as
            // false.
            if (BooleanUtils.isTrue(doc.getEdmSending().getResponseSignatureRequired())) {
                resList.add(doc);
            }
        }

        return resList;
    }

    @Override
    public void done(Boolean result) {
        // Queued errors are shown before the form gets the result.
        showPendingNotifications();

        ((EdmResponseSignatureForm) getOwnerScreen()).commitTaskDone(result);
    }

    @Override
    public void canceled() {
        ((EdmResponseSignatureForm) getOwnerScreen()).commitTaskCanceled();
    }

    @Override
    public boolean handleTimeoutException() {
        // The form's return value decides how the timeout is handled.
        return ((EdmResponseSignatureForm) getOwnerScreen()).commitTaskHandleTimeoutException();
    }

    @Override
    public boolean handleException(Exception ex) {
        return ((EdmResponseSignatureForm) getOwnerScreen()).commitTaskHandleException(ex);
    }
}
