/*
 * Serializable cluster message carrying the id of an attachment creation request for receiving
 * nodes to drop from their cache. The listener ignores it when the id is null.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.attachment;

import java.io.Serializable;
import java.util.UUID;

public class InvalidateAttachmentCreationRequestMessage implements Serializable {

    static final long serialVersionUID = -1254784654931829943L;

    protected UUID attachmentId;

    public InvalidateAttachmentCreationRequestMessage(UUID attachmentId) {
        this.attachmentId = attachmentId;
    }

    public UUID getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(UUID attachmentId) {
        this.attachmentId = attachmentId;
    }
}
