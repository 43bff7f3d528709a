/*
 * Static helpers that fetch the FileDownloadTools bean when called and forward flash-download
 * setup for attachment tables to it. The file also holds a file-name cleaner and a failure handler
 * that treats multi-file downloads differently. The handler needs setAttachmentsCount to be called
 * before a download ends. With a count above one, errors become exceptions and completion shows an
 * archive notice; otherwise the base handler's behaviour applies.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.components.IFrame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.web.actions.ZipNameHandler;
import com.telsaria.thesis.web.gui.components.flashdownload.WebThesisFlashDownload;
import com.telsaria.thesis.web.ui.tools.FileDownloadTools;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

@Deprecated
public class ThesisFlashDownloadHelper {
    public static final String FLASH_DOWNLOAD_FILES = "flash_download_files";

    /**
     * Passes the attachments and the naming handler to the tools bean unchanged.
     */
    public static void attachmentChanged(WebThesisFlashDownload flashDownload, Set<Attachment> attachments, ZipNameHandler nameHandler) {
        FileDownloadTools fileDownloadTools = AppBeans.get(FileDownloadTools.class);
        fileDownloadTools.attachmentChanged(flashDownload, attachments, nameHandler);
    }

    /**
     * Replaces each entry of ILLEGAL_FILE_NAME_CHARACTERS with an underscore, one pass per entry,
     * so "a/b:c" becomes "a_b_c". A null argument throws NullPointerException on the first
     * replace.
     */
    protected static String removeIllegalCharacters(String str) {
        for (String illegal : ILLEGAL_FILE_NAME_CHARACTERS) {
            str = str.replace(illegal, "_");
        }
        return str;
    }

    public static WebThesisFlashDownload addFlashDownloadInAttachmentsTable(Table attachmentsTable) {
        FileDownloadTools fileDownloadTools = AppBeans.get(FileDownloadTools.class);
        return fileDownloadTools.addFlashDownloadInAttachmentsTable(attachmentsTable);
    }

    @Deprecated
    public static class MultiDownloadFlashDownloadHandler extends WebThesisFlashDownload.CommonFailureHandler {
        /**
         * Starts at 0, so until it is set the handler behaves like its superclass for both errors
         * and completion.
         */
        protected int attachmentsCount = 0;

        public MultiDownloadFlashDownloadHandler(WebThesisFlashDownload webThesisFlashDownload) {
            super(webThesisFlashDownload);
        }

        public void setAttachmentsCount(int attachmentsCount) {
            this.attachmentsCount = attachmentsCount;
        }

        public void flashNotInstalled() {
        }

        @Override
        public void downloadError() {
            if (attachmentsCount > 1) {
                // For more than one file, the failure is raised as a RuntimeException wrapping an
                // IO-type FileStorageException and does not go through the base error path.
                Exception ex = new FileStorageException(FileStorageException.Type.IO_EXCEPTION, null);
                throw new RuntimeException(ex);
            } else
                super.downloadError();
        }

        @Override
        public void onComplete() {
            if (attachmentsCount > 1) {
                // messages is inherited from the base handler; the notice goes through the
                // application window manager because no frame is held here.
                App.getInstance().getWindowManager()
                        .showNotification(messages.getMessage(ThesisFlashDownloadHelper.class, "downloadArchiveComplete"),
                                IFrame.NotificationType.HUMANIZED);
            } else
                super.onComplete();
        }
    }

    /**
     * Lists ten characters that removeIllegalCharacters turns into underscores. Arrays.asList
     * gives a fixed-size list, so adding or removing entries at runtime throws
     * UnsupportedOperationException.
     */
    public final static List<String> ILLEGAL_FILE_NAME_CHARACTERS = Arrays.asList("/", "\\", ":", "*", "?", "<", ">", "|", "%", "\"");
}
