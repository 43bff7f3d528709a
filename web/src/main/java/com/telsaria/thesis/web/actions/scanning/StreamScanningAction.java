/*
 * Runs one scan through the assistant integration and passes the scanned file to an
 * AssistantIntegrationExecutor instead of storing an attachment. openScanningWindow registers the
 * current session as waiting for "scan", and a repeating one-second timer then polls for a status.
 * When one appears, the result is wrapped in a list under "scannedFiles" in the action's map and
 * the executor is called with that map. Stopping the timer, on success or failure, removes the
 * status, finishes the background task and clears the waiting identifier.
 */
package com.telsaria.thesis.web.actions.scanning;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkWindow;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.thesis.web.app.common.TimerBackgroundTask;
import com.telsaria.thesis.web.ui.tools.AssistantIntegrationExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Action which passes scanned items to the executor
 */
@SuppressWarnings("serial")
public class StreamScanningAction extends AbstractScanningAction {

    protected AssistantIntegrationExecutor executor;

    public StreamScanningAction(String id, AssistantIntegrationExecutor executor, Window window, Map<String, Object> map) {
        // No datasource or creator is passed, so results go only to the executor.
        super(id, null, window, null, map);
        this.executor = executor;
    }

    @Override
    protected void openScanningWindow() {
        TimerBackgroundTask task = new TimerBackgroundTask(backgroundTaskDuration, window.getFrameOwner());

        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        assistantIntegrationService.addWaitingIdentifier(userSession.getId().toString(), "scan");
        Timer timer = componentsFactory.createTimer();
        timer.addTimerActionListener(e -> {
            AssistantIntegrationStatus status = assistantIntegrationService.getStatus(userSession.getId().toString(), "scan");
            if (status != null) {
                try {
                    Entity uploaded = this.getScannedDocument(status, mode, null, map);
                    // The list holds zero or one file; an empty list is still passed to the
                    // executor when nothing was uploaded.
                    List<FileDescriptor> scannedFiles = new ArrayList<>();
                    if (uploaded != null) {
                        scannedFiles.add((FileDescriptor) uploaded);
                    }
                    // Writes into the action's map, replacing any earlier scannedFiles entry
                    // before the executor reads it.
                    map.put("scannedFiles", scannedFiles);
                    executor.execute(map);
                    timer.stop();
                } catch (Exception ex) {
                    // Stopping before the rethrow keeps a failed result from being retried on the
                    // next tick.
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
}
