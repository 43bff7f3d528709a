/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.design;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/** A dialog with one file upload ("fileUpload"): "commit" closes it with the uploaded file's bytes. */
public class DesignImportDialog extends AbstractWindow {

    @Inject
    protected FileUploadField fileUpload;
    @Inject
    protected FileUploadingAPI fileUploadingAPI;

    protected byte[] bytes;

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                UUID fileId = fileUpload.getFileId();
                if (fileId == null) {
                    return;
                }
                File file = fileUploadingAPI.getFile(fileId);
                try {
                    bytes = Files.readAllBytes(file.toPath());
                    fileUploadingAPI.deleteFile(fileId);
                } catch (Exception e) {
                    throw new RuntimeException("Unable to read the uploaded file", e);
                }
                close(Window.COMMIT_ACTION_ID);
            }
        });
        addAction(new AbstractAction(Window.CLOSE_ACTION_ID) {
            @Override
            public void actionPerform(Component component) {
                close(Window.CLOSE_ACTION_ID);
            }
        });
    }
}
