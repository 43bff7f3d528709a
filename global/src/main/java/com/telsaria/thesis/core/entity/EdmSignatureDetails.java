/*
 * Persists signature details to TS_EDM_SIGNATURE_DETAILS. Each row ties a signing user to a card
 * and a card attachment, and stores the signature, a signature comment and a patched content id as
 * large text. The three links are lazy many-to-one joins through foreign-key columns, so the
 * related rows are not read together with this entity. The whole entity is marked system level.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.CardAttachment;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Instances are named by their id, since the pattern uses no descriptive attribute.
 */
@NamePattern("id")
@Entity(name = "ts$EdmSignatureDetails")
@Table(name = "TS_EDM_SIGNATURE_DETAILS")
@SystemLevel
public class EdmSignatureDetails extends StandardEntity {

    /**
     * Stored as the SIGNER_ID foreign key; with lazy fetch the User is not loaded together with
     * this row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SIGNER_ID")
    @SystemLevel
    protected User signer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected TsCard card;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ATTACHMENT_ID")
    protected CardAttachment attachment;

    /**
     * Declared as a Lob, so this id text goes into a large-object column with no length limit set
     * here.
     */
    @Lob
    @Column(name = "PATCHED_CONTENT_ID")
    @SystemLevel
    protected String patchedContentId;

    /**
     * The signature is kept as plain text; nothing in this entity checks or parses its format.
     */
    @Lob
    @Column(name = "SIGNATURE")
    @SystemLevel
    protected String signature;

    @Lob
    @Column(name = "SIGNATURE_COMMENT")
    @SystemLevel
    protected String signatureComment;

    public User getSigner() {
        return signer;
    }

    public void setSigner(User signer) {
        this.signer = signer;
    }

    public TsCard getCard() {
        return card;
    }

    public void setCard(TsCard card) {
        this.card = card;
    }

    public CardAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(CardAttachment attachment) {
        this.attachment = attachment;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPatchedContentId() {
        return patchedContentId;
    }

    public void setPatchedContentId(String patchedContentId) {
        this.patchedContentId = patchedContentId;
    }

    public String getSignatureComment() {
        return signatureComment;
    }

    public void setSignatureComment(String signatureComment) {
        this.signatureComment = signatureComment;
    }
}
