/*
 * Polls the assistant integration service once a second for the result of a scan requested for the
 * current user session. The inherited getScannedDocument turns that result into an entity, and an
 * uploaded attachment is added to the attachments datasource. openScanningWindow registers a
 * waiting identifier keyed by the session id and the "scan" command, then starts a repeating
 * timer. It also shows a background-work window for a TimerBackgroundTask that holds the timer.
 * The timer's stop listener clears the status and the identifier, so each path that ends polling
 * goes through timer.stop().
 */
package com.telsaria.thesis.web.actions.scanning;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkWindow;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.PropertyDatasourceImpl;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.thesis.web.app.common.TimerBackgroundTask;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;

import java.util.Map;

/**
 * Action for ScanningTool integration
 */
@SuppressWarnings("serial")
public class ScanningAction extends AbstractScanningAction {

    /**
     * Captured once when the action is built, so every poll and cleanup uses the session id
     * current at construction.
     */
    protected UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();

    public ScanningAction(String id, CollectionDatasource attachDs, Window window,
                          AttachmentCreator creator, Map<String, Object> map) {
        super(id, attachDs, window, creator, map);
    }

    @Override
    protected void openScanningWindow() {
        TimerBackgroundTask task = new TimerBackgroundTask(backgroundTaskDuration, window.getFrameOwner());
        assistantIntegrationService.addWaitingIdentifier(userSession.getId().toString(), "scan");
        Timer timer = componentsFactory.createTimer();
        // Each tick checks for a status; a null status means nothing has arrived yet and the tick
        // does nothing.
        timer.addTimerActionListener(e -> {
            AssistantIntegrationStatus status = assistantIntegrationService.getStatus(userSession.getId().toString(), "scan");
            if (status != null) {
                try {
                    Entity uploaded = this.getScannedDocument(status, mode, creator, map);
                    postUpload(uploaded);
                    timer.stop();
                } catch (Exception ex) {
                    // The timer is stopped before rethrowing, so a failing result is not processed
                    // again on the next tick and the stop listener still cleans up.
                    timer.stop();
                    throw ex;
                }
            }
        });
        timer.addTimerStopListener(e -> {
            if (assistantIntegrationService.getStatus(userSession.getId().toString(), "scan") != null) {
                assistantIntegrationService.removeStatus(userSession.getId().toString(), "scan");
                task.done(null);
            }
            assistantIntegrationService.removeWaitingIdentifier(userSession.getId().toString(), "scan");
        });
        timer.setDelay(1000);
        timer.setRepeating(true);
        timer.start();

        if (window != null) {
            window.addTimer(timer);
        }

        task.setTimer(timer);
        task.setCommand("scan");

        BackgroundWorkWindow.show(task, true);
    }


    /**
     * An Attachment result goes into attachDs, with a missing version number defaulted to 1. For a
     * card attachment creator whose card is already persisted, the datasource is committed
     * (skipped for a PropertyDatasourceImpl) and then refreshed. For a new card the item is only
     * added.
     */
    protected void postUpload(Entity uploaded) {
        if (uploaded instanceof Attachment) {
            Attachment attach = (Attachment) uploaded;

            if (attach.getVersionNum() == null) {
                attach.setVersionNum(1);
            }
            attachDs.addItem(attach);
        }

        if (creator instanceof AttachmentCreator.CardAttachmentCreator) {
            if (!PersistenceHelper.isNew(((AttachmentCreator.CardAttachmentCreator)creator).getCard())) {
                if (!(attachDs instanceof PropertyDatasourceImpl)) {
                    attachDs.commit();
                }
                attachDs.refresh();
            }
        }
    }
}
