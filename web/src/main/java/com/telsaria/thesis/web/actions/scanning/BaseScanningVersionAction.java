/*
 * Scans a new version of the attachment selected in a table and links it into that attachment's
 * version chain. Once the assistant answers "OK", openScanningWindow registers the session as
 * waiting and starts a repeating timer with a background work window. Each tick, TimerListener
 * polls the assistant integration service for this session's scan status. When a status appears,
 * the listener turns it into an attachment, attaches it as a version of the root attachment and
 * stops the timer. TimerStopListener then clears the status and the waiting identifier, both keyed
 * by the user session id and SCAN.
 */
package com.telsaria.thesis.web.actions.scanning;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkWindow;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.thesis.web.app.common.TimerBackgroundTask;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.telsaria.workflow.gui.app.tools.AttachmentActionTools;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Base class to run DBS scanning action for versioning. The TimerListener class can be redefined in subclasses.
 * Extends AbstractScanningAction
 */

public class BaseScanningVersionAction extends AbstractScanningAction {

    /**
     * The single selected row of this table is the attachment to version; its datasource becomes
     * attachDs in the base class.
     */
    protected Table<Attachment> attachmentsTable;

    public BaseScanningVersionAction(String actionId, Table attachmentsTable,
                              Window window, AttachmentCreator creator,
                              Map<String, Object> map) {
        // Passing the table's own datasource means a refresh of attachDs reloads exactly the rows
        // the table shows.
        super(actionId, attachmentsTable.getDatasource(), window, creator, map);

        this.attachmentsTable = attachmentsTable;
    }

    /** Show warning if attachment in the table has not been chosen */
    @Override
    protected void executeJavaScript(Map<String, String> jsonParamMap) {
        Messages messages = AppBeans.get("cuba_Messages");
        Attachment prevVersion = attachmentsTable.getSingleSelected();
        Collection<Attachment> attachments = attachmentsTable.getSelected();
        // Needs exactly one selected attachment to version; otherwise the scan is not started.
        if (prevVersion == null || attachments.size() > 1) {
            App.getInstance().getWindowManager().showNotification(messages.getMessage(this.getClass(), "selectAttachmentForVersion"),
                    Frame.NotificationType.WARNING);
            return;
        }

        super.executeJavaScript(jsonParamMap);
    }

    /** Opens the background window that waits for the scanned new version of the selected attachment. */
    @Override
    protected void openScanningWindow() {
        Messages messages = AppBeans.get("cuba_Messages");
        // The selection is read again because this runs only after the assistant replies, which
        // can be well after the check in executeJavaScript.
        Attachment prevVersion = attachmentsTable.getSingleSelected();

        // For a saved card the datasource is reloaded first, so an attachment deleted meanwhile is
        // detected and the selection is cleared.
        if (creator instanceof AttachmentCreator.CardAttachmentCreator
                && !PersistenceHelper.isNew(((AttachmentCreator.CardAttachmentCreator) creator).getCard())) {
            attachDs.refresh();
            // Looking the item up by id after the refresh swaps the stale selected object for the
            // reloaded instance.
            prevVersion = attachDs.getItem(prevVersion.getId());
            if (prevVersion == null) {
                App.getInstance().getWindowManager().showNotification(
                        messages.getMessage(this.getClass(), "warning.itemWasDeleted"),
                        Frame.NotificationType.HUMANIZED);
                attachmentsTable.setSelected(Collections.emptyList());
                return;
            }
        }

        // Versions always hang off the root attachment, not off an intermediate version.
        prevVersion = prevVersion.getVersionOf() == null ? prevVersion : prevVersion.getVersionOf();

        Map<String, Object> params = new HashMap<>();
        params.put("creator", creator);
        if (map != null)
            params.putAll(map);
        // prevVersion is passed only when the root has an attachment type.
        if (prevVersion.getAttachType() != null)
            params.put("prevVersion", prevVersion);

        // The task is owned by the window's frame owner and is completed by TimerStopListener
        // through done(null).
        TimerBackgroundTask task = new TimerBackgroundTask(backgroundTaskDuration, window.getFrameOwner());
        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        // The waiting identifier is registered before the timer starts and is removed again in
        // TimerStopListener.
        assistantIntegrationService.addWaitingIdentifier(userSession.getId().toString(), SCAN);

        Timer timer = componentsFactory.createTimer();
        timer.addTimerActionListener(createTimerListener(prevVersion));
        timer.addTimerStopListener(createTimerStopListener(task));
        // Fires every timerDelay (1000) and keeps repeating until a listener stops the timer.
        timer.setDelay(timerDelay);
        timer.setRepeating(true);
        timer.start();

        if (window != null) {
            window.addTimer(timer);
        }

        // The same SCAN command is used for the waiting identifier, the status lookups and the
        // task.
        task.setTimer(timer);
        task.setCommand(SCAN);
        BackgroundWorkWindow.show(task, true);
    }

    private Consumer<Timer.TimerStopEvent> createTimerStopListener(TimerBackgroundTask task) {
        return new TimerStopListener(task);
    }

    /**
     * Subclasses can override this factory to supply their own TimerListener with different
     * version handling.
     */
    protected TimerListener createTimerListener(Attachment prevVersion) {
        return new TimerListener(prevVersion);
    }

    protected class TimerListener implements Consumer<Timer.TimerActionEvent> {
        protected Attachment prevVersion;
        /**
         * Null until a "documentInfo" status produces an attachment.
         */
        protected ThesisCardAttachment newVersion;

        public TimerListener(Attachment prevVersion) {
            this.prevVersion = prevVersion;
        }

        protected void commitAttachments() {
            doCommitAttachments(creator);
        }

        /**
         * Only a card that is already persisted gets its datasource committed and the table
         * refreshed. For a new card the new version stays in the datasource uncommitted.
         */
        protected void doCommitAttachments(AttachmentCreator creator) {
            if (creator instanceof AttachmentCreator.CardAttachmentCreator
                    && !PersistenceHelper.isNew(((AttachmentCreator.CardAttachmentCreator) creator).getCard())) {
                attachDs.commit();
                attachmentsTable.refresh();
            }
            //reset table selection
            attachmentsTable.setSelected(Collections.emptyList());
        }

        @Override
        public void accept(Timer.TimerActionEvent timerActionEvent) {
            UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
            // A null status means no result yet, so this tick does nothing and the timer fires
            // again after the delay.
            AssistantIntegrationStatus status = assistantIntegrationService.getStatus(userSession.getId().toString(), SCAN);
            if (status != null) {
                try {
                    // Assumes attachment mode and a card creator; another mode yields a FileDescriptor
                    // and fails this cast.
                    newVersion =  (ThesisCardAttachment) getScannedDocument(status, mode, creator, map);

                    if (newVersion != null) {
                        AttachmentActionTools attachmentActionTools = AppBeans.get(AttachmentActionTools.class);

                        // The previous versions are computed against the items as they are before
                        // any refresh.
                        List<Attachment> prevVersions = attachmentActionTools.getPrevVersionOfAttachments(attachDs.getItems(), prevVersion);
                        // This cast assumes the creator is a card creator; any other creator
                        // throws ClassCastException here. The finally block still stops the timer.
                        Card card = ((AttachmentCreator.CardAttachmentCreator) creator).getCard();
                        //Card is already committed
                        if (!PersistenceHelper.isNew(card)) {
                            attachDs.refresh();
                        }

                        // prevVersions is captured before the refresh so the previous version can be
                        // found again among the reloaded items.
                        prevVersion = attachmentActionTools.findPrevVersion(attachDs, attachDs.getItem(prevVersion.getId()), prevVersions);

                        // The new version must be in the datasource before
                        // updateAttachmentVersions links it to prevVersion.
                        attachDs.addItem(newVersion);

                        attachmentActionTools.updateAttachmentVersions(attachDs, newVersion, prevVersion);

                        commitAttachments();
                    }
                } finally {
                    // Any status, even one giving no document or failing, stops polling.
                    timerActionEvent.getSource().stop();
                }
            }
        }
    }

    /**
     * Runs whenever the timer stops, including the stop made in TimerListener's finally block.
     */
    private class TimerStopListener implements Consumer<Timer.TimerStopEvent> {
        private final TimerBackgroundTask task;

        public TimerStopListener(TimerBackgroundTask task) {
            this.task = task;
        }

        @Override
        public void accept(Timer.TimerStopEvent timerStopEvent) {
            UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
            // The task is completed only when a status was received. A timer stopped before any
            // result leaves the task to its own duration.
            if (assistantIntegrationService.getStatus(userSession.getId().toString(), SCAN) != null) {
                assistantIntegrationService.removeStatus(userSession.getId().toString(), SCAN);
                task.done(null);
            }
            // Runs whether or not a status was found, so the session is never left marked as
            // waiting for this scan.
            assistantIntegrationService.removeWaitingIdentifier(userSession.getId().toString(), SCAN);
        }
    }

}
