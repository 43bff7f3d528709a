/*
 * Maps a correspondent as a persistent entity with a name, an optional link to an organization, a
 * lazily loaded list of attachments and a stored flag for whether it has any. The attachment list
 * is the inverse side of CorrespondentAttachment.correspondent, so the CORRESPONDENT_ID column on
 * each attachment row decides membership. Subtypes share this mapping through joined inheritance
 * and are told apart by the one-character TYPE column.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.DeletePolicy;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity(name = "df$Correspondent")
@Table(name = "DF_CORRESPONDENT")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.STRING, length = 1)
@DiscriminatorValue("N")
@NamePattern("%s|name")
public class Correspondent extends StandardEntity {

    private static final long serialVersionUID = 5682113612572968949L;

    @Column(name = "NAME", length = 255)
    protected String name;

    /**
     * Loaded only on first access; a null organization leaves ORGANIZATION_ID null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    @OnDeleteInverse(DeletePolicy.DENY)
    protected Organization organization;

    /**
     * Because of mappedBy, adding to this list without setting each attachment's correspondent
     * does not persist the link.
     */
    @Composition
    @OneToMany(mappedBy = "correspondent", fetch = FetchType.LAZY)
    protected List<CorrespondentAttachment> correspondentAttachments;

    /**
     * Starts as FALSE on new instances; nothing in this class keeps it in step with
     * correspondentAttachments, so callers must set it themselves.
     */
    @Column(name = "HAS_ATTACHMENTS")
    protected Boolean hasAttachments = Boolean.FALSE;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public List<CorrespondentAttachment> getCorrespondentAttachments() {
        return correspondentAttachments;
    }

    public void setCorrespondentAttachments(List<CorrespondentAttachment> correspondentAttachments) {
        this.correspondentAttachments = correspondentAttachments;
    }

    public Boolean getHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(Boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }
}
