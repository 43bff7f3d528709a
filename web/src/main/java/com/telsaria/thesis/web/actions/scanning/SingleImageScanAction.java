/*
 * Scans one image through the assistant integration and hands the resulting FileDescriptor to a
 * caller-supplied consumer instead of creating an attachment. The constructor fixes the mode to
 * "modeDescriptor" with no datasource or creator. createJsonParamMap asks for a single non-stream
 * image, with recognition optionally switched off. openScanningWindow polls the service every
 * second for the "scan" status of the current session. The timer stop listener removes the status,
 * finishes the background task and drops the waiting identifier, so stopping the timer ends the
 * whole exchange.
 */
package com.telsaria.thesis.web.actions.scanning;

import com.telsaria.bali.util.ParamsMap;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkWindow;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.thesis.web.app.common.TimerBackgroundTask;

import java.util.Map;

/**
 * Action which scans single image and return it as a FileDescriptor in callback
 */
public class SingleImageScanAction extends AbstractScanningAction {

    private final FileDescriptorConsumer fileConsumer;
    protected boolean disableRecognition;

    public SingleImageScanAction(String id, Window window, FileDescriptorConsumer fileConsumer, boolean disableRecognition) {
        // A null attachments datasource and creator mean results are never stored as attachments
        // here.
        super(id, null, window, null, ParamsMap.of("mode", "modeDescriptor"));
        this.fileConsumer = fileConsumer;
        this.disableRecognition = disableRecognition;
    }

    @Override
    protected Map<String, String> createJsonParamMap() {
        Map<String, String> jsonParams = super.createJsonParamMap();
        jsonParams.put("isStream", "false");
        jsonParams.put("singleImage", "true");

        // Both recognition flags are cleared together. When recognition stays enabled, neither key
        // is added and whatever the superclass map holds stays.
        if (disableRecognition) {
            jsonParams.put("recognitionEnabled", "false");
            jsonParams.put("recognizeByDefault", "false");
        }

        return jsonParams;
    }

    @Override
    protected void openScanningWindow() {
        // The window is cast to Screen directly, so it must be a Screen instance.
        TimerBackgroundTask task = new TimerBackgroundTask(backgroundTaskDuration, (Screen) window);

        // The session is read when scanning starts, not when the action is built.
        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        assistantIntegrationService.addWaitingIdentifier(userSession.getId().toString(), "scan");
        Timer timer = componentsFactory.createTimer();
        timer.addTimerActionListener(e -> {
            AssistantIntegrationStatus status = assistantIntegrationService.getStatus(userSession.getId().toString(), "scan");
            if (status != null) {
                try {
                    Entity uploaded = this.getScannedDocument(status, mode, null, map);
                    // A null result stops polling without calling the consumer; a result that is
                    // not a FileDescriptor would fail the cast.
                    if (uploaded != null) {
                        fileConsumer.consume((FileDescriptor) uploaded);
                    }

                    timer.stop();
                } catch (Exception ex) {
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
