/*
 * Converts a card attachment to PDF in a background task while this dialog is open, then closes
 * the dialog. The caller passes the attachment under the "attachment" parameter, which init
 * stores. ready starts the task. The task's done callback stores the bytes and closes with
 * SUCCESS_ACTION, so callers should read getPdf only after that outcome. An error or a timeout
 * shows a notification and closes with CANCEL_ACTION, as the cancel method does.
 */
package com.telsaria.thesis.web.ui.stamp;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.thesis.core.app.stamp.StampService;
import com.telsaria.thesis.web.config.TezisWebConfig;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class ConversionTaskWindow extends AbstractWindow {

    public static final String SUCCESS_ACTION = "success";
    public static final String CANCEL_ACTION = "cancel";

    @Inject
    protected StampService stampService;

    /**
     * Read from configuration in the constructor rather than injected, so it is set by the time
     * ready builds the task.
     */
    protected TezisWebConfig tezisWebConfig;

    private CardAttachment attachment;
    /**
     * Stays null unless the conversion succeeds.
     */
    private byte[] pdf;

    public ConversionTaskWindow() {
        Configuration configuration = AppBeans.get(Configuration.class);
        tezisWebConfig = configuration.getConfig(TezisWebConfig.class);
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        getDialogOptions().setWidth(320);

        attachment = (CardAttachment) params.get("attachment");

    }

    @Override
    public void ready() {
        super.ready();
        AppConfig.getBackgroundWorker().handle(createConversionTask()).execute();
    }

    public void cancel() {
        close(CANCEL_ACTION, true);
    }

    public byte[] getPdf() {
        return pdf;
    }

    protected BackgroundTask createConversionTask() {
        // The time limit is the configured preview timeout, counted in seconds, and this window is
        // passed as the task's owner.
        return new BackgroundTask<java.lang.Void, byte[]>(tezisWebConfig.getPreviewTimeOut(), TimeUnit.SECONDS, this) {

            @Override
            public byte[] run(TaskLifeCycle<java.lang.Void> taskLifeCycle) throws Exception {
                // Runs off the UI thread and uses the attachment stored by init. If that parameter
                // was missing, this call fails and the failure reaches handleException.
                return stampService.convertToPdf(attachment.getFile());
            }

            @Override
            public void done(byte[] result) {
                pdf = result;
                close(SUCCESS_ACTION, true);
            }

            @Override
            public boolean handleException(Exception ex) {
                showTimeoutMessage();
                close(CANCEL_ACTION, true);
                return false;
            }

            @Override
            public boolean handleTimeoutException() {
                showTimeoutMessage();
                close(CANCEL_ACTION, true);
                return false;
            }
        };
    }

    protected void showTimeoutMessage() {
        showNotification(getMessage("fileLoadingError"), Frame.NotificationType.HUMANIZED);
    }

}
