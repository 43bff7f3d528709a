package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.app.mobile.rest.dto.AttachmentCreationRequest;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.UUID;

public interface MobileClientAttachmentsService {

    String NAME = "thesis_mobileClientAttachmentsService";

    void storeAttachmentCreationRequest(UUID attachmentId, AttachmentCreationRequest attachmentCreationRequest);

    AttachmentCreationRequest getAttachmentCreationRequest(UUID requestUuid);

    boolean isUserCanRemoveAttachment(CardAttachment attachment);

    /**
     * Persists the passed file descriptor and creates a card attachment for the passed attachment creation request.
     *
     * Return created card attachment.
     */
    ThesisCardAttachment persistAttachmentAndFileDescriptor(AttachmentCreationRequest attachmentCreationRequest,
                                                                   FileDescriptor fileDescriptor);

    void removeAttachment(CardAttachment attachmentForRemove);

    /**
     * Makes the added attachment the newest version of the card's attachment with the given id (no-op for a
     * null id).
     */
    void updateOriginalAttachmentVersion(ThesisCardAttachment addedAttachment, UUID originalAttachmentId);
}
