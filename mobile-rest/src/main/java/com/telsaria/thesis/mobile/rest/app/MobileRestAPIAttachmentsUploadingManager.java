/*
 * Creates card attachments for a mobile client in one or two steps.
 * processAttachmentCreationRequest first makes sure the request has an attachment id. If the
 * request names a file that already exists, it persists the attachment at once. Otherwise it
 * stores the request with MobileClientAttachmentsService under that id and reports that the data
 * still has to be uploaded. uploadAttachmentToStorage later fetches that stored request by the
 * same id, saves the uploaded bytes under a new FileDescriptor and persists the attachment, so it
 * works only while the service still returns the stored request. Failures surface as
 * FileUploadingException.
 */
package com.telsaria.thesis.mobile.rest.app;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientAttachmentsService;
import com.telsaria.thesis.core.app.mobile.rest.dto.AttachmentCreationRequest;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.mobile.rest.resources.exception.FileUploadingException;

import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component(MobileRestAPIAttachmentsUploadingManager.NAME)
public class MobileRestAPIAttachmentsUploadingManager {

    public static final String NAME = "thesis_mobileRestApiAttachmentsUploadingManager";

    @Inject
    protected FileStorageService fileStorageService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected MobileClientAttachmentsService mobileClientAttachmentsService;

    @Inject
    protected DataService dataService;

    protected Log log = LogFactory.getLog(MobileRestAPIAttachmentsUploadingManager.class);

    public AttachmentCreationResponse processAttachmentCreationRequest(AttachmentCreationRequest request) {
        UUID attachmentId = request.getAttachmentId();
        // A client-supplied id is kept; otherwise a random one is generated and written back into
        // the request, so the stored or persisted request carries the same id that is returned to
        // the client.
        if (attachmentId == null) {
            attachmentId = UUID.randomUUID();
            request.setAttachmentId(attachmentId);
        }

        UUID fileId = request.getFileId();
        if (fileId != null) {
            FileDescriptor fileDescriptor = loadFileById(fileId);
            // When no descriptor is loaded for the given file id, the method falls through to the
            // deferred path, just as when no file id was sent.
            if (fileDescriptor != null) {
                ThesisCardAttachment thesisCardAttachment = mobileClientAttachmentsService.persistAttachmentAndFileDescriptor(request, fileDescriptor);
                // fileUploadFailed always throws, so a null persist result never reaches the
                // success response.
                if (thesisCardAttachment == null)
                    fileUploadFailed();

                return new AttachmentCreationResponse(attachmentId, true);
            }
        }
        // Deferred path: the false flag tells the client it must still send the bytes to
        // uploadAttachmentToStorage with this attachment id.
        mobileClientAttachmentsService.storeAttachmentCreationRequest(attachmentId, request);
        return new AttachmentCreationResponse(attachmentId, false);
    }

    public ThesisCardAttachment uploadAttachmentToStorage(UUID attachmentId, byte[] data) throws FileUploadingException {
        ThesisCardAttachment thesisCardAttachment = null;

        AttachmentCreationRequest request = mobileClientAttachmentsService.getAttachmentCreationRequest(attachmentId);
        // A missing request maps to HTTP 404, distinct from the 500 used for storage and persist
        // failures below.
        if (request == null)
            throw new FileUploadingException(String.format("Request with attachment id %s doesn't exists or already expired", attachmentId), HttpStatus.NOT_FOUND);

        // Any exception in this block is caught, logged and replaced by a fresh
        // FileUploadingException with status 500, including the one fileUploadFailed throws for a
        // null persist result.
        try {
            // The size comes from the uploaded byte count, while the name and extension come from
            // the stored request.
            FileDescriptor fileDescriptor = createFileDescriptor(request, (long) data.length);
            fileStorageService.saveFile(fileDescriptor, data);

            thesisCardAttachment = mobileClientAttachmentsService.persistAttachmentAndFileDescriptor(request, fileDescriptor);
            if (thesisCardAttachment == null)
                fileUploadFailed();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            fileUploadFailed();
        }
        // Reached only on success, so the returned attachment is never null here.
        return thesisCardAttachment;
    }

    /**
     * Always throws; callers use it wherever a failure must end the method with HTTP 500.
     */
    protected void fileUploadFailed() {
        throw new FileUploadingException("Error while loading file into storage", HttpStatus.INTERNAL_SERVER_ERROR);
    }

    protected FileDescriptor createFileDescriptor(AttachmentCreationRequest request, Long size) {
        FileDescriptor fileDescriptor = metadata.create(FileDescriptor.class);
        fileDescriptor.setName(request.getFileName());
        fileDescriptor.setCreateDate(timeSource.currentTimestamp());
        fileDescriptor.setExtension(request.getExt());
        fileDescriptor.setSize(size);
        return fileDescriptor;
    }

    /**
     * Uses the _minimal view because the caller only needs the descriptor to link it and checks
     * the result for null.
     */
    protected FileDescriptor loadFileById(UUID fileID) {
        LoadContext<FileDescriptor> loadContext = new LoadContext<>(FileDescriptor.class);
        loadContext.setId(fileID);
        loadContext.setView("_minimal");
        return dataService.load(loadContext);
    }

    /**
     * Response for attachment creation.
     * System returns response with id of created attachment on the server and flag of the status of creation.
     */
    public static class AttachmentCreationResponse {

        /**
         * Holds the same attachment id as the request, which the client passes back to the upload
         * call.
         */
        protected UUID attachmentRequestId;

        /**
         * True when the attachment was persisted from an already stored file, and false when the
         * client still has to upload the data.
         */
        protected boolean attachmentCreatedFromExistingFile;

        public AttachmentCreationResponse(UUID attachmentRequestId,
                                          boolean attachmentCreatedFromExistingFile) {
            this.attachmentRequestId = attachmentRequestId;
            this.attachmentCreatedFromExistingFile = attachmentCreatedFromExistingFile;
        }

        public UUID getAttachmentRequestId() {
            return attachmentRequestId;
        }

        public void setAttachmentRequestId(UUID attachmentRequestId) {
            this.attachmentRequestId = attachmentRequestId;
        }

        public boolean isAttachmentCreatedFromExistingFile() {
            return attachmentCreatedFromExistingFile;
        }

        public void setAttachmentCreatedFromExistingFile(boolean attachmentCreatedFromExistingFile) {
            this.attachmentCreatedFromExistingFile = attachmentCreatedFromExistingFile;
        }
    }
}
