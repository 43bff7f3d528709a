/*
 * A button that sends the files given to setFiles to the browser's export display when clicked. A
 * single file is sent straight from its descriptor. Several files are first packed in memory into
 * one zip archive, each file's bytes loaded from the file storage service. setFiles replaces the
 * list and enables the button only when that list is not empty. After each attempt, download tells
 * the handler the outcome. The default handler does nothing on success and shows an error
 * notification when storage or I/O fails; setHandler swaps it.
 */
package com.telsaria.thesis.web.gui.components.flashdownload;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.export.ByteArrayDataProvider;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A button downloading the files set on it: one file as it is, several as one zip archive named
 * as set. A failure handler reports errors and completion.
 */
public class WebThesisFlashDownload extends WebAbstractComponent<com.vaadin.ui.Button> {

    /**
     * The component's own copy of the files, filled by setFiles, so later changes to the caller's
     * collection do not reach it.
     */
    protected final List<FileDescriptor> files = new ArrayList<>();
    protected String zipName;
    /**
     * The default handler is bound to this button; setHandler replaces it.
     */
    protected CommonFailureHandler handler = new CommonFailureHandler(this);

    public WebThesisFlashDownload() {
        component = new com.vaadin.ui.Button();
        // Stays disabled until setFiles supplies at least one file.
        component.setEnabled(false);
        component.addClickListener(event -> download());
    }

    public void setCaption(String caption) {
        component.setCaption(caption);
    }

    public void setFiles(Collection<FileDescriptor> files, String zipName) {
        this.files.clear();
        this.files.addAll(files);
        this.zipName = zipName;
        // An empty collection disables the button again.
        component.setEnabled(!this.files.isEmpty());
    }

    public void setHandler(CommonFailureHandler handler) {
        this.handler = handler;
    }

    protected void download() {
        // Guards direct calls to this protected method, since only the button's enabled state
        // keeps clicks away.
        if (files.isEmpty()) {
            return;
        }
        try {
            if (files.size() == 1) {
                AppConfig.createExportDisplay().show(files.get(0));
            } else {
                // The whole archive is built in memory before it is shown, and ".zip" is appended
                // to the name given in setFiles.
                AppConfig.createExportDisplay().show(new ByteArrayDataProvider(zip()), zipName + ".zip");
            }
            // Reached only when show returned normally. Exceptions other than the two caught ones
            // pass by the handler.
            handler.onComplete();
        } catch (FileStorageException | IOException e) {
            handler.downloadError();
        }
    }

    /** The files in one archive; a name met twice gets the file's id in front. */
    protected byte[] zip() throws FileStorageException, IOException {
        FileStorageService storage = AppBeans.get(FileStorageService.NAME);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Set<String> names = new HashSet<>();
        // Closing the zip stream writes the archive's central directory, so the bytes must be read
        // only after this block (as the return does).
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (FileDescriptor file : files) {
                String name = file.getName();
                if (!names.add(name)) {
                    // For example, with three files named a.pdf, the first keeps its name and the
                    // other two become their id, an underscore, then a.pdf.
                    name = file.getId() + "_" + name;
                }
                zip.putNextEntry(new ZipEntry(name));
                // One file failing to load aborts the whole archive, and download's catch reports
                // it.
                zip.write(storage.loadFile(file));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** Reports a failed download; a completed one needs no message. */
    public static class CommonFailureHandler {
        protected final WebThesisFlashDownload flashDownload;
        /**
         * Looked up once, when the handler is created.
         */
        protected Messages messages = AppBeans.get(Messages.NAME);

        public CommonFailureHandler(WebThesisFlashDownload flashDownload) {
            this.flashDownload = flashDownload;
        }

        public void downloadError() {
            // The text is the "downloadError" key of the messages for WebThesisFlashDownload's
            // package.
            App.getInstance().getWindowManager().showNotification(
                    messages.getMessage(WebThesisFlashDownload.class, "downloadError"), Frame.NotificationType.ERROR);
        }

        /**
         * Deliberately empty, so a subclass can react to success.
         */
        public void onComplete() {
        }
    }
}
