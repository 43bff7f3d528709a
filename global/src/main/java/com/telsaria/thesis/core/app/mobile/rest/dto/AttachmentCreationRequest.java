/*
 * Carries the fields of an attachment that a mobile client asks to create on a card. It is a
 * serializable bean of plain getters and setters, with no logic or checks of its own.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import com.telsaria.workflow.core.entity.Card;
import java.io.Serializable;
import java.util.UUID;

/**
 * Attachment the mobile client asks to create on a card: kept by id until the file is uploaded, then turned into a card attachment.
 */
public class AttachmentCreationRequest implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 826309436133350405L;

    protected UUID attachmentId;
    /**
     * The card is held as an entity, while the other references in this request are plain UUIDs.
     */
    protected Card card;
    protected String name;
    /**
     * The extension is a field of its own, apart from name and fileName, and nothing here derives
     * one from another.
     */
    protected String ext;
    protected String comment;
    /**
     * The attachment type is referenced by its id only.
     */
    protected UUID attachmentType;
    protected String fileName;
    /**
     * Id of another attachment; the bean only stores it and does nothing with it.
     */
    protected UUID originalAttachmentId;
    /**
     * Id of the stored file, separate from the attachment's own id.
     */
    protected UUID fileId;

    public UUID getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(UUID attachmentId) {
        this.attachmentId = attachmentId;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public UUID getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(UUID attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public UUID getOriginalAttachmentId() {
        return originalAttachmentId;
    }

    public void setOriginalAttachmentId(UUID originalAttachmentId) {
        this.originalAttachmentId = originalAttachmentId;
    }

    public UUID getFileId() {
        return fileId;
    }

    public void setFileId(UUID fileId) {
        this.fileId = fileId;
    }
}
