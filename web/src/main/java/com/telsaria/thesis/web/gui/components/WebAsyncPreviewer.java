/*
 * Shows a file preview as PDF, converting it in a background task when no cached conversion
 * exists. initAsyncFeatures builds the task; until it is called, the inherited convertAndShow path
 * is used. The inherited path is also used whenever the cache service reports the item as present.
 * Otherwise the viewer enters wait mode and the task restarts: run converts the item through
 * runConversion, done hands the bytes to showConverted, and an error or the configured timeout
 * shows a message instead. Setting a new file descriptor cancels any running task before
 * delegating.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.RemoteException;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.BackgroundTaskWrapper;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.thesis.core.app.preview.FilePreviewException;
import com.telsaria.thesis.core.app.preview.PreviewCacheService;
import com.telsaria.thesis.gui.components.AsyncEmbeddedPreviewer;
import com.telsaria.thesis.web.app.preview.PreviewUtils;
import com.telsaria.thesis.web.config.TezisWebConfig;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class WebAsyncPreviewer extends WebEmbeddedPreviewer implements AsyncEmbeddedPreviewer {

    protected PreviewCacheService previewCacheService;
    protected TezisWebConfig tezisWebConfig = AppBeans.get(Configuration.class).getConfig(TezisWebConfig.class);

    protected BackgroundTaskWrapper<Void, byte[]> task;

    public WebAsyncPreviewer() {
        previewCacheService = AppBeans.get("thesis_PreviewCacheService");
    }

    @Override
    public void setFileDescriptor(FileDescriptor fDesc) {
        // A running conversion belongs to the previous file, so it is cancelled before the
        // descriptor is replaced.
        if (task != null) {
            task.cancel();
        }
        super.setFileDescriptor(fDesc);
    }

    protected BackgroundTaskWrapper<Void, byte[]> createAsyncPreviewTask() {
        // The timeout is the configured preview timeout read as seconds: a setting of 60 lets the
        // conversion run 60 seconds before handleTimeoutException is called. The task is tied to
        // the screen that holds this frame.
        BackgroundTask<Void, byte[]> task = new BackgroundTask<Void, byte[]>(tezisWebConfig.getPreviewTimeOut(), TimeUnit.SECONDS,
                ThesisWindowsHelper.getScreen(getFrame())) {

            @Override
            public byte[] run(TaskLifeCycle<Void> taskLifeCycle) throws Exception {
                return runConversion();
            }

            @Override
            public void done(byte[] result) {
                showConverted(result);
            }

            @Override
            public boolean handleException(Exception ex) {
                if (isOfficeTimeoutException(ex)) {
                    showTimeoutMessage();
                } else {
                    showFileNotFoundMessage();
                }
                return false;
            }

            @Override
            public boolean handleTimeoutException() {
                showTimeoutMessage();
                return false;
            }

            // A RemoteException is searched for a cause by TimeoutException's class name. Any
            // other exception has its cause chain scanned for a TimeoutException instance.
            private boolean isOfficeTimeoutException(Exception exception) {
                return exception instanceof RemoteException ?
                        ((RemoteException) exception).getCause(TimeoutException.class.getName()) != null :
                        ExceptionUtils.indexOfType(exception, TimeoutException.class) != -1;
            }
        };
        return new BackgroundTaskWrapper<>(task);
    }

    protected void showConverted(byte[] result) {
        messageLabel.setStyleName("thesis-disabled-preview");
        if (result != null) {
            // The resource name replaces the text after the last dot with pdf: "report.docx"
            // becomes "report.pdf", and a name with no dot such as "notes" becomes "notes.pdf".
            pdfViewer.setSource(PreviewUtils.getResource(
                    StringUtils.substringBeforeLast(item.getName(), ".") + ".pdf",
                    new ByteArrayInputStream(result)));
            pdfViewer.setStyleName("thesis-preview thesis-preview-pdf");
            setMode(Mode.PDF);
        } else {
            showFileNotFoundMessage();
        }
    }

    protected byte[] runConversion() throws FilePreviewException {
        return previewService.toPdf(item);
    }

    @Override
    protected void convertAndShow() {
        // A null task means initAsyncFeatures was never called, so the inherited conversion path
        // runs.
        if (task == null) {
            super.convertAndShow();
        }else if (previewCacheService.exists(item)) {
            super.convertAndShow();
        } else {
            setMode(Mode.WAIT);
            task.restart();
        }
    }

    protected void showTimeoutMessage() {
        showMessage(getMessage("timeoutMessage"));
    }

    @Override
    public void initAsyncFeatures() {
        task = createAsyncPreviewTask();
    }
}
