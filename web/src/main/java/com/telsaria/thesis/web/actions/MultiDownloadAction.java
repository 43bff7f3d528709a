/*
 * Downloads the attachments selected in a table. A single attachment with a file is shown
 * directly, optionally forced to a generic binary format. Any other selection has its file
 * descriptors packed by FileService.compress into an archive, offered under the handler's zip
 * name. A lock flag stops a second click from starting another download while one is being
 * prepared.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.cuba.gui.export.SimpleFileDataProvider;
import com.telsaria.thesis.core.app.FileService;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MultiDownloadAction extends AbstractAction  {

    protected Table table;
    protected MetaClass metaClass;
    protected boolean lock;
    protected ZipNameHandler handler;
    protected FileService fileService;
    protected boolean forceDownload;

    public MultiDownloadAction(Table table, ZipNameHandler handler) {
        this(table, handler, false);
    }

    public MultiDownloadAction(Table table, ZipNameHandler handler, boolean forceDownload) {
        super("actions.MultiDownload");
        this.handler = handler;
        this.table = table;
        // The meta class is read from the table's datasource once, at construction.
        this.metaClass = table.getDatasource().getMetaClass();
        fileService = AppBeans.get(FileService.class);
        this.forceDownload = forceDownload;
    }

    @Override
    public void actionPerform(Component component)
    {
        if(lock)
            return;
        // The finally block clears the lock on every path, including the early returns and a
        // compression failure.
        lock=true;
        try {
            Set<Attachment> attachments = table.getSelected();
            List<FileDescriptor> files = new LinkedList<FileDescriptor>();
            if(attachments != null) {
                // A single selected attachment whose file is missing falls through to the archive
                // path with an empty file list.
                if(attachments.size() == 1 && attachments.iterator().next().getFile() != null) {
                    if (forceDownload) {
                        ExportDisplay exportDisplay = AppBeans.get(ExportDisplay.class);
                        // With forceDownload the file is shown with the generic binary format
                        // instead of one chosen for its own type.
                        exportDisplay.show(attachments.iterator().next().getFile(), ExportFormat.OCTET_STREAM);
                        return;
                    } else {
                        AppBeans.get(ExportDisplay.class).show(attachments.iterator().next().getFile());
                        return;
                    }
                }

                for(Attachment attachment: attachments) {
                    FileDescriptor fd = attachment.getFile();
                    // Attachments without a file are skipped, so the archive may hold fewer
                    // entries than the selection.
                    if(fd != null)
                        files.add(fd);
                }
            }
            String name;
            try {
                name = fileService.compress(files);
            } catch (FileStorageException e) {
                // Storage failures during compression are rethrown unchecked, and the finally
                // block still releases the lock.
                throw  new RuntimeException(e);
            }
            // When compress returns null nothing is offered; otherwise its returned name is served
            // through SimpleFileDataProvider, and the handler's zip name has forbidden characters
            // replaced before .zip is appended.
            if(name != null) {
                SimpleFileDataProvider provider = new SimpleFileDataProvider(name);
                AppBeans.get(ExportDisplay.class).show(provider, fileService.replaceForbiddenCharacters(handler.getZipName()) + ".zip", ExportFormat.getByExtension("zip"));
            }
        }
        finally {
            lock = false;
        }
    }
}
