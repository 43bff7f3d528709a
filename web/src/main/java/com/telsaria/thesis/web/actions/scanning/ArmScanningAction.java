/*
 * Opens the scan wait once the assistant answers "OK". It registers the user session as waiting,
 * polls the integration service with a repeating timer and shows a background-work window bound to
 * that timer. The first non-null status is turned into an entity: an attachment is added to the
 * datasource, and if the card is already saved the datasource is committed and refreshed before
 * the timer stops. The stop listener removes the stored status, completes the task and always
 * removes the waiting identifier.
 */
package com.telsaria.thesis.web.actions.scanning;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkWindow;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.PropertyDatasourceImpl;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.thesis.web.app.common.TimerBackgroundTask;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;

import java.util.Map;

/**
 * Classic scanning action
 */
public class ArmScanningAction extends AbstractScanningAction {

    public ArmScanningAction(String id, CollectionDatasource attachDs,
                             Window window, final AttachmentCreator creator,
                             Map<String, Object> map) {
        super(id, attachDs, window, creator, map);
    }

    protected void openScanningWindow() {
        TimerBackgroundTask task = new TimerBackgroundTask(backgroundTaskDuration, window.getFrameOwner());

        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        // Session id plus SCAN is the key that the timer polls and the stop listener clears, so
        // all three calls must use the same pair.
        assistantIntegrationService.addWaitingIdentifier(userSession.getId().toString(), SCAN);

        Timer timer = componentsFactory.createTimer();
        timer.addTimerActionListener(timerActionEvent -> {
            // A null status means no result yet; the repeating timer simply tries again after the
            // next delay.
            AssistantIntegrationStatus status = assistantIntegrationService.getStatus(userSession.getId().toString(), SCAN);
            if (status != null) {
                try {
                    Entity uploaded = getScannedDocument(status, mode, creator, map);
                    if (uploaded instanceof Attachment) {
                        Attachment attach = (Attachment) uploaded;
                        // A missing version number defaults to 1 before the attachment is added.
                        if (attach.getVersionNum() == null) {
                            attach.setVersionNum(1);
                        }
                        attachDs.addItem(attach);
                    }

                    // Commit and refresh happen only for a card creator whose card is already
                    // persisted. For a new card the attachment just stays in the datasource. A
                    // PropertyDatasourceImpl is refreshed but not committed.
                    if (creator instanceof AttachmentCreator.CardAttachmentCreator
                            && !PersistenceHelper.isNew(((AttachmentCreator.CardAttachmentCreator) creator).getCard())) {
                        if (!(attachDs instanceof PropertyDatasourceImpl)){
                            attachDs.commit();
                        }
                        attachDs.refresh();
                    }
                    timer.stop();
                } catch (Exception ex) {
                    timer.stop();
                    throw ex;
                }
            }
        });
        timer.addTimerStopListener(timerStopEvent -> {
            // On the normal path the status read by the action listener is still stored. It is
            // removed here and the task is marked done. The waiting identifier is removed whether
            // or not a status exists.
            if (assistantIntegrationService.getStatus(userSession.getId().toString(), SCAN) != null) {
                assistantIntegrationService.removeStatus(userSession.getId().toString(), SCAN);
                task.done(null);
            }
            assistantIntegrationService.removeWaitingIdentifier(userSession.getId().toString(), SCAN);
        });
        timer.setDelay(timerDelay);
        timer.setRepeating(true);
        timer.start();

        if (window != null) {
            window.addTimer(timer);
        }

        task.setTimer(timer);
        task.setCommand(SCAN);
        BackgroundWorkWindow.show(task, true);
    }

    @Override
    public boolean isEnabled() {
        // Also requires permission to create entities of the datasource's meta class.
        return super.isEnabled() && AppBeans.get(Security.class).isEntityOpPermitted(attachDs.getMetaClass(), EntityOp.CREATE);
    }


}
