/*
 * A dialog that takes one uploaded XPDL file. When an upload succeeds, it checks the file name
 * against extensions, reads the temp file into bytes and checks that the bytes are well-formed
 * XML. If all checks pass, it closes with commit. The caller sets extensions before any upload,
 * reads getBytes after commit and can remove the temp file with deleteLastTempFile.
 */
package com.telsaria.thesis.web.ui.design;

import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaFileUpload;
import com.vaadin.ui.Component;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class XPDLImportDialog extends AbstractWindow {

    @Inject
    protected FileUploadingAPI fileUploadingAPI;

    /**
     * Set on every successful upload, even one that later fails a check, so deleteLastTempFile
     * targets the most recent upload.
     */
    protected UUID tempFileId;
    /**
     * Stays null until some upload passes the extension check.
     */
    protected byte[] bytes;

    /**
     * Must be set before a file is uploaded, because the upload listener iterates it directly.
     */
    protected List<String> extensions;

    public byte[] getBytes() {
        return bytes;
    }

    public void setExtensions(List<String> extensions) {
        this.extensions = extensions;
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        FileUploadField fileUploadField = (FileUploadField) getComponentNN("fileUpload");
        Component upload = WebComponentsHelper.unwrap(fileUploadField);
        if (upload instanceof CubaFileUpload) {
            CubaFileUpload cubaFileUpload = (CubaFileUpload) upload;
            cubaFileUpload.setAccept(".xpdl");
        }

        fileUploadField.addFileUploadSucceedListener(event -> {
            tempFileId = fileUploadField.getFileId();
            final File file = fileUploadingAPI.getFile(tempFileId);
            // Check file extension
            String fileName = fileUploadField.getFileName();
            boolean extensionCheck = false;
            // A single matching suffix is enough to accept the file. An empty list rejects every
            // file.
            for (String ext : extensions) {
                if (fileName.endsWith(ext)) {
                    extensionCheck = true;
                }
            }
            if (!extensionCheck) {
                showMessageDialog(messages.getMessage(XPDLImportDialog.class, "notification.importFailed"),
                        messages.getMessage(XPDLImportDialog.class, "xpdlFileFormat"), MessageType.WARNING_HTML);
                return;
            }

            try {
                InputStream fileInput = new FileInputStream(file);
                // The file is read fully into memory, and an IOException is rethrown unchecked
                // rather than shown to the user.
                bytes = IOUtils.toByteArray(fileInput);
                fileInput.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            try {
                SAXReader saxReader = new SAXReader();
                // Do not resolve external entities of the uploaded document
                saxReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                // Check that the file is well-formed XML
                saxReader.read(new ByteArrayInputStream(bytes));
            } catch (DocumentException e) {
                showMessageDialog(messages.getMessage(XPDLImportDialog.class, "notification.importFailed"),
                        messages.getMessage(XPDLImportDialog.class, "xmlFileFormat"), MessageType.WARNING_HTML);
                return;
            }

            // Reached only when both the extension check and the XML check pass, so the commit
            // action id signals that getBytes holds a checked file.
            close("commit");

        });
    }

    public void deleteLastTempFile() {
        try {
            // A FileStorageException is ignored, so calling this for a file that is already gone
            // does not fail.
            fileUploadingAPI.deleteFile(tempFileId);
        } catch (FileStorageException e) {
            // do nothing
        }
    }
}
