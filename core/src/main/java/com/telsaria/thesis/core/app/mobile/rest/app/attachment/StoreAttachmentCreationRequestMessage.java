/*
 * Serializable cluster message that pairs an attachment id with its creation request, so receiving
 * nodes can add it to their own cache. The listener ignores it when either field is null.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.attachment;

import com.telsaria.thesis.core.app.mobile.rest.dto.AttachmentCreationRequest;

import java.io.Serializable;
import java.util.UUID;

public class StoreAttachmentCreationRequestMessage implements Serializable {

    /**
     * A fixed serialVersionUID keeps the serialized form stable, so nodes can read one another's
     * messages as long as the field layout stays compatible.
     */
    static final long serialVersionUID = -2688764545370512116L;

    protected UUID attachmentId;
    protected AttachmentCreationRequest request;

    public StoreAttachmentCreationRequestMessage(UUID attachmentId, AttachmentCreationRequest request) {
        this.attachmentId = attachmentId;
        this.request = request;
    }

    public UUID getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(UUID attachmentId) {
        this.attachmentId = attachmentId;
    }

    public AttachmentCreationRequest getRequest() {
        return request;
    }

    public void setRequest(AttachmentCreationRequest request) {
        this.request = request;
    }
}
