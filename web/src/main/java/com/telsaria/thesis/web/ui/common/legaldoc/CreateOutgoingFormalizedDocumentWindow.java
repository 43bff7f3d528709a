/*
 * A dialog that takes an uploaded XML file and a chosen formalized document kind and creates an
 * outgoing accounting document from them. A successful upload first deletes any previously stored
 * file. It then checks for an .xml extension, reads the file and saves it to file storage under a
 * new FileDescriptor. The commit button is enabled only while both a stored file and a kind are
 * present. Commit runs the contractor and package-size checks, asks the import service to build
 * the document, closes with "commit" and opens the new document's editor in a new tab. Closing any
 * other way deletes the stored file.
 */
package com.telsaria.thesis.web.ui.common.legaldoc;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.legaldocintegration.AccountDocImportService;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

public class CreateOutgoingFormalizedDocumentWindow extends AbstractWindow {

    @Inject
    protected FileUploadingAPI fileUploadingAPI;

    @Inject
    protected FileStorageService fileStorageService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected FileUploadField uploadField;
    @Inject
    protected Label fileName;
    @Inject
    protected LookupField docKindLookup;
    @Inject
    protected Button windowCommit;
    @Inject
    protected Button windowClose;

    @Inject
    protected AccountDocImportService accountDocImportService;
    @Inject
    protected PackageDocService packageDocService;

    /**
     * Descriptor of the XML currently held in file storage, or null when there is none. The upload
     * listener sets it, removeFile clears it, and validation, commit and setCommitEnabled read it.
     */
    protected FileDescriptor documentXmlFd;
    /**
     * Optional window parameter; when it is null, commit skips the package document-count check
     * and the editor gets no package flag.
     */
    protected PackageDoc packageDoc;
    /**
     * Optional window parameter; when it is null, validateBeforeCommit skips the contractor check.
     */
    protected Contractor expectedContractor;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initDocKindLookup();
        initUploadField();
        packageDoc = (PackageDoc) params.get("packageDoc");
        expectedContractor = (Contractor) params.get("expectedContractor");
    }

    protected void initDocKindLookup() {
        List<DocKind> supportedFormalizedDocKinds = accountDocImportService.getSupportedFormalizedDocKinds();
        // Sorts the service's list in place by name, with null names first; for example the names
        // null, "B", "A" end up as null, "A", "B".
        Collections.sort(supportedFormalizedDocKinds, new Comparator<DocKind>() {
            @Override
            public int compare(DocKind o1, DocKind o2) {
                if (o1.getName() == null && o2.getName() == null) {
                    return 0;
                } else if (o1.getName() == null) {
                    return -1;
                } else if (o2.getName() == null) {
                    return 1;
                }
                return o1.getName().compareTo(o2.getName());
            }
        });
        docKindLookup.setOptionsList(supportedFormalizedDocKinds);
        // Each change of kind re-evaluates whether commit is allowed, so clearing the kind
        // disables it again.
        docKindLookup.addValueChangeListener(e -> setCommitEnabled());
    }

    protected void initUploadField() {
        uploadField.addFileUploadSucceedListener(event -> {
            // The old stored file is deleted and commit disabled before the new upload is checked,
            // so a rejected upload leaves no file selected rather than the previous one.
            removeFile();
            setCommitEnabled();
            try {
                String filename = event.getFileName();
                String extension = FilenameUtils.getExtension(filename);
                // The comparison ignores case, so "act.XML" passes, while "act" (blank extension)
                // or "act.txt" shows a notification and returns with documentXmlFd still null.
                if (StringUtils.isBlank(extension) || !"xml".equalsIgnoreCase(extension)) {
                    showNotification(getMessage("CreateOutgoingFormalizedDocumentWindow.invalidFileExtension"), Frame.NotificationType.HUMANIZED);
                    return;
                }
                File uploadFile = fileUploadingAPI.getFile(uploadField.getFileId());
                Assert.notNull(uploadFile);

                documentXmlFd = metadata.create(FileDescriptor.class);
                documentXmlFd.setName(filename);
                documentXmlFd.setExtension(extension);
                documentXmlFd.setCreateDate(timeSource.currentTimestamp());

                // The whole upload is read into memory, and the descriptor's size is its byte
                // count.
                byte[] bytes = Files.readAllBytes(uploadFile.toPath());
                documentXmlFd.setSize((long) bytes.length);

                fileStorageService.saveFile(documentXmlFd, bytes);

                // The label shows the file name only after storage has accepted the bytes.
                fileName.setValue(documentXmlFd.getName());
            } catch (FileStorageException | IOException e) {
                // A read or storage failure leaves as an unchecked exception, which also skips the
                // setCommitEnabled call below.
                throw new RuntimeException(e.getMessage(), e);
            }
            // Enables commit at once if a document kind was already chosen before the upload.
            setCommitEnabled();
        });

    }

    /**
     * Each failing check shows its own notification and returns false. The count check rejects a
     * package already holding 30 documents, or a negative count, and lets 29 through.
     */
    protected boolean validateBeforeCommit() throws ParseException, UnsupportedEncodingException, FileStorageException {
        if (expectedContractor != null && !accountDocImportService.validateOutgoingFormalizedDocumentContractor(documentXmlFd, (DocKind)docKindLookup.getValue(), expectedContractor)) {
            showNotification(
                    getMessage("CreateOutgoingFormalizedDocumentWindow.docCreationContractorValidateErrorDescription"),
                    Frame.NotificationType.HUMANIZED);
            return false;
        }
        if (packageDoc != null) {
            Long packageDocDocumentCount = packageDocService.getDocCountInPackageDoc(packageDoc.getId());
            if (packageDocDocumentCount >= 30L || packageDocDocumentCount < 0L) {
                showNotification(
                        formatMessage("CreateOutgoingFormalizedDocumentWindow.docCreationPackageDocDocumentCountLimitValidateErrorDescription", 30L),
                        Frame.NotificationType.HUMANIZED
                );
                return false;
            }
        }
        return true;
    }

    /**
     * A failed validation returns quietly because it has already notified the user. Any exception
     * from validation or creation, or a null document, falls through to the generic error
     * notification at the end.
     */
    public void commit() {
        try {
            if (!validateBeforeCommit()) {
                return;
            }
            AccountDoc outgoingFormalizedDocument = accountDocImportService.createOutgoingFormalizedDocument(documentXmlFd,
                    (DocKind) docKindLookup.getValue(), packageDoc);

            if (outgoingFormalizedDocument != null) {
                // Closing with "commit" makes preClose keep the stored file; the editor opens only
                // after this window is closed.
                close("commit");
                Map<String, Object> params = new HashMap<>();
                if (packageDoc != null) {
                    // For a document created inside a package, this flag is passed to the editor.
                    params.put("packageDocFieldWithOpenButton", false);
                }
                openEditor("df$AccountDoc.edit", outgoingFormalizedDocument, WindowManager.OpenType.NEW_TAB, params);
                return;
            }
        } catch (Exception ignored) {
            //показываем сообщение
        }

        showNotification(getMessage("CreateOutgoingFormalizedDocumentWindow.docCreationErrorDescription"),
                Frame.NotificationType.HUMANIZED);
    }

    public void close() {
        close("close");
    }

    /**
     * Deletes the stored file if there is one and ignores storage failures; documentXmlFd is
     * cleared in every case.
     */
    protected void removeFile() {
        try {
            if (documentXmlFd != null) {
                fileStorageService.removeFile(documentXmlFd);    //if file was already uploaded to storage
            }
        } catch (FileStorageException ignored) {
            //ignore exception here
        }
        documentXmlFd = null;
    }

    protected void setCommitEnabled() {
        windowCommit.setEnabled((documentXmlFd != null) && (docKindLookup.getValue() != null));
    }

    @Override
    protected boolean preClose(String actionId) {
        if (!"commit".equals(actionId)) {
            removeFile();
        }
        return true;
    }

}
