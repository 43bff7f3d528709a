/*
 * Adds a Swing progress dialog to the URL download manager. Each download's progress is shown on a
 * 0–100 scale, and pressing Cancel in the dialog stops the downloads. The constructor creates the
 * monitor before any task can run. createDownloadTask then returns the inner task, which reads the
 * shared progressMonitor field to set progress, show the file name and check for cancellation. On
 * cancel, the task notifies the applet.
 */
package com.telsaria.thesis.assistant.print;

import com.telsaria.thesis.assistant.FileInfo;
import com.telsaria.thesis.assistant.utils.DownloadFilesHelper;
import com.telsaria.thesis.assistant.utils.UrlDownloadManager;

import java.io.File;
import java.util.List;

import javax.swing.ProgressMonitor;

public class UrlDownloadManagerWProgressMonitor extends UrlDownloadManager {

    protected ProgressMonitor progressMonitor;

    public UrlDownloadManagerWProgressMonitor(List<FileInfo> fileInfos, File downloadDirectory, PrintApplet downloadFilesAble) {
        super(fileInfos, downloadDirectory, downloadFilesAble);

        progressMonitor = new ProgressMonitor(downloadFilesAble, Messages.get("downloadFiles"),
                "", 0, 100);
        progressMonitor.setProgress(0);
        // A zero popup delay lets the dialog appear as soon as the monitor decides a popup is
        // needed.
        progressMonitor.setMillisToPopup(0);
    }

    protected UrlDownloadManager.DownloadTask createDownloadTask() {
        return new DownloadTaskPrint();
    }

    class DownloadTaskPrint extends DownloadTask {
        @Override
        protected String processDownloadPath(String downloadPath) {
            // Appends a backslash separator, e.g. "C:\tmp" becomes "C:\tmp\STICKER_PDF_FILE".
            return downloadPath + "\\" + "STICKER_PDF_FILE";
        }

        @Override
        protected boolean downloadFilesIsCancelled() {
            return progressMonitor.isCanceled();
        }

        @Override
        protected String generateFileName(FileInfo fileInfo) {
            return DownloadFilesHelper.replaceSpecialChars(fileInfo.getFileName());
        }

        @Override
        protected void processDownloadFileProgress(FileInfo fileInfo, int progressValue) {
            // Values above the monitor's maximum are clamped, e.g. 120 is shown as 100.
            progressMonitor.setProgress(Math.min(progressValue, 100));
            progressMonitor.setNote(generateFileName(fileInfo));
        }

        @Override
        public void done() {
            // Reaching the maximum closes the ProgressMonitor dialog, so this happens before the
            // base completion logic runs.
            progressMonitor.setProgress(100);

            super.done();
        }

        /**
         * The cast holds because the constructor only accepts a PrintApplet.
         */
        @Override
        protected void processDownloadFileCancel() {
            ((PrintApplet) downloadFilesAble).sendCancelNotification();
        }
    }

}
