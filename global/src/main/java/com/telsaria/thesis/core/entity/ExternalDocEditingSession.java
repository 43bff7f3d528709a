/*
 * Persists one external document editing session as a JPA entity in table TS_EDE_SESSION. It links
 * the initiating user, a substituted initiator, the card attachment being edited and a file
 * revision. It also keeps the session's type and state, which are stored as the enums' integer ids
 * and turned back into enum values on read.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.enums.EdeSessionState;
import com.telsaria.thesis.core.enums.EdeSessionType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity(name = "ts$ExternalDocEditingSession")
@Table(name = "TS_EDE_SESSION")
public class ExternalDocEditingSession extends StandardEntity {

    static final long serialVersionUID = 5498841158855517088L;

    /**
     * With LAZY fetch the JPA provider may defer loading the linked row until the field is
     * accessed. The same setting applies to the other three references.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INITIATOR_ID")
    protected User initiator;

    /**
     * A second user reference, held in its own column apart from the initiator; setting one does
     * not touch the other.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_INITIATOR_ID")
    protected User substitutedInitiator;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ATTACHMENT_ID")
    protected ThesisCardAttachment attachment;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EDE_FILE_REV_ID")
    protected ExternalDocEditingFileRevision externalDocEditingFileRevision;

    /**
     * Raw integer id of an EdeSessionType; use getSessionType and setSessionType to work with the
     * enum rather than this number.
     */
    @Column(name = "EDE_SESSION_TYPE")
    protected Integer sessionType;

    @Column(name = "EDE_SESSION_STATE")
    protected Integer sessionState;

    public User getInitiator() {
        return initiator;
    }

    public void setInitiator(User initiator) {
        this.initiator = initiator;
    }

    public User getSubstitutedInitiator() {
        return substitutedInitiator;
    }

    public void setSubstitutedInitiator(User substitutedInitiator) {
        this.substitutedInitiator = substitutedInitiator;
    }

    public ThesisCardAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(ThesisCardAttachment attachment) {
        this.attachment = attachment;
    }

    public ExternalDocEditingFileRevision getExternalDocEditingFileRevision() {
        return externalDocEditingFileRevision;
    }

    public void setExternalDocEditingFileRevision(ExternalDocEditingFileRevision externalDocEditingFileRevision) {
        this.externalDocEditingFileRevision = externalDocEditingFileRevision;
    }

    /**
     * A null enum becomes a null column; otherwise only getId() is stored, so a type whose id is 2
     * is saved as 2.
     */
    public void setSessionType(EdeSessionType sessionType) {
        this.sessionType = sessionType == null ? null : sessionType.getId();
    }

    /**
     * Rebuilds the enum through EdeSessionType.fromId; a null column returns null without calling
     * fromId.
     */
    public EdeSessionType getSessionType() {
        return sessionType == null ? null : EdeSessionType.fromId(sessionType);
    }

    /**
     * Same conversion as for the type: null stays null, otherwise the EdeSessionState id is kept.
     */
    public void setSessionState(EdeSessionState sessionState) {
        this.sessionState = sessionState == null ? null : sessionState.getId();
    }

    /**
     * A null column gives null; any other value is resolved by EdeSessionState.fromId.
     */
    public EdeSessionState getSessionState() {
        return sessionState == null ? null : EdeSessionState.fromId(sessionState);
    }
}
