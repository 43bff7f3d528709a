/*
 * Persists one exchange of a card with an EDM operator as a system-level entity. Its three
 * enum-typed properties are stored as raw ids and converted in the accessors, so the columns hold
 * ids and never enum names. A sending can point to a parent sending. Its locked flag and last
 * event time are plain values that whatever processes the exchange reads and sets.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The exchange of a card with an EDM operator: the operator box and the subscriber it goes to or
 * comes from, the operator's message and entity ids, the kind of sending, the document format and
 * state, and the attachment sent. The sendings of a package's documents point to the package's
 * sending as their parent. A locked sending is being processed and is left alone by the worker.
 */
@Entity(name = "ts$EdmSending")
@Table(name = "TS_EDM_SENDING")
@NamePattern("%s|edmMessageId")
@SystemLevel
public class EdmSending extends StandardEntity {

    private static final long serialVersionUID = 4739216617207738501L;

    /**
     * One-to-one with the card. The inverse cascade policy means deleting the card deletes this
     * sending as well.
     */
    @OnDeleteInverse(DeletePolicy.CASCADE)
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected TsCard card;

    /**
     * Null when the sending has no parent. It is fetched lazily, like every other reference here.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_EDM_SENDING_ID")
    protected EdmSending parentEdmSending;

    /**
     * The operator's box id, kept as plain text of up to 255 characters.
     */
    @Column(name = "BOX_ID", length = 255)
    protected String boxId;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSCRIBER_EDM_ID")
    protected SubscriberEdm subscriberEdm;

    /**
     * The operator's message id, which the name pattern also uses as the sending's display text.
     */
    @Column(name = "EDM_MESSAGE_ID", length = 255)
    protected String edmMessageId;

    @Column(name = "EDM_ENTITY_ID", length = 255)
    protected String edmEntityId;

    /**
     * Stores the EdmSendingType id.
     */
    @Column(name = "EDM_SENDING_TYPE")
    protected Integer edmSendingType;

    /**
     * Stores the EdmState id.
     */
    @Column(name = "EDM_STATE")
    protected Integer edmState;

    /**
     * Stores the EdmDocumentFormat id.
     */
    @Column(name = "EDM_DOCUMENT_FORMAT", length = 50)
    protected String edmDocumentFormat;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EDM_ATTACHMENT_ID")
    protected ThesisCardAttachment edmAttachment;

    @Column(name = "RESPONSE_SIGNATURE_REQUIRED")
    protected Boolean responseSignatureRequired = false;

    @Column(name = "LOCKED")
    protected Boolean locked = false;

    /**
     * Time of the last event of the document's flow at the operator that was taken in.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LAST_DOC_EVENT_DATE")
    protected Date lastDocEventDate;

    public TsCard getCard() {
        return card;
    }

    public void setCard(TsCard card) {
        this.card = card;
    }

    public EdmSending getParentEdmSending() {
        return parentEdmSending;
    }

    public void setParentEdmSending(EdmSending parentEdmSending) {
        this.parentEdmSending = parentEdmSending;
    }

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    public SubscriberEdm getSubscriberEdm() {
        return subscriberEdm;
    }

    public void setSubscriberEdm(SubscriberEdm subscriberEdm) {
        this.subscriberEdm = subscriberEdm;
    }

    public String getEdmMessageId() {
        return edmMessageId;
    }

    public void setEdmMessageId(String edmMessageId) {
        this.edmMessageId = edmMessageId;
    }

    public String getEdmEntityId() {
        return edmEntityId;
    }

    public void setEdmEntityId(String edmEntityId) {
        this.edmEntityId = edmEntityId;
    }

    /**
     * Maps the stored integer id back to the enum through fromId.
     */
    public EdmSendingType getEdmSendingType() {
        return EdmSendingType.fromId(edmSendingType);
    }

    /**
     * A null type clears the column. Otherwise only the id is stored; for example, a type whose id
     * is 3 leaves 3 in EDM_SENDING_TYPE.
     */
    public void setEdmSendingType(EdmSendingType edmSendingType) {
        this.edmSendingType = edmSendingType == null ? null : edmSendingType.getId();
    }

    /**
     * Like the sending type, the state is read back from its integer id through fromId.
     */
    public EdmState getEdmState() {
        return EdmState.fromId(edmState);
    }

    /**
     * A null state clears the column; any other state stores just its id.
     */
    public void setEdmState(EdmState edmState) {
        this.edmState = edmState == null ? null : edmState.getId();
    }

    /**
     * The format id is a string in a 50-character column, unlike the integer ids of type and
     * state.
     */
    public EdmDocumentFormat getEdmDocumentFormat() {
        return EdmDocumentFormat.fromId(edmDocumentFormat);
    }

    /**
     * A null format clears the column; otherwise the string id is stored.
     */
    public void setEdmDocumentFormat(EdmDocumentFormat edmDocumentFormat) {
        this.edmDocumentFormat = edmDocumentFormat == null ? null : edmDocumentFormat.getId();
    }

    public ThesisCardAttachment getEdmAttachment() {
        return edmAttachment;
    }

    public void setEdmAttachment(ThesisCardAttachment edmAttachment) {
        this.edmAttachment = edmAttachment;
    }

    /**
     * Returns the raw Boolean, so a row whose column is null gives null here despite the false
     * default.
     */
    public Boolean getResponseSignatureRequired() {
        return responseSignatureRequired;
    }

    public void setResponseSignatureRequired(Boolean responseSignatureRequired) {
        this.responseSignatureRequired = responseSignatureRequired;
    }

    /**
     * Returns the raw Boolean, which starts as false on new instances but can be null for rows
     * loaded with a null column.
     */
    public Boolean getLocked() {
        return locked;
    }

    /**
     * Only sets the flag. Nothing here commits it or checks for an existing lock, so the caller
     * does both.
     */
    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public Date getLastDocEventDate() {
        return lastDocEventDate;
    }

    public void setLastDocEventDate(Date lastDocEventDate) {
        this.lastDocEventDate = lastDocEventDate;
    }
}
