package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.DeletePolicy;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * An organization of the company's own structure. Departments, employees, users, documents and
 * tasks belong to one (see BelongOrganization). INN and KPP identify it to external systems (EDM
 * operators, application integration).
 */
@Entity(name = "df$Organization")
@Table(name = "DF_ORGANIZATION")
@NamePattern("%s|name")
@EnableRestore
@TrackEditScreenHistory
public class Organization extends StandardEntity {

    private static final long serialVersionUID = 4409151782914318745L;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "INN", length = 12)
    protected String inn;

    @Column(name = "KPP", length = 9)
    protected String kpp;

    /**
     * Mapped by OrganizationAttachment.organization; the attachment listener keeps
     * hasAttachments in step with it.
     */
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "organization", fetch = FetchType.LAZY)
    protected List<OrganizationAttachment> attachments;

    /**
     * New instances start as FALSE rather than null.
     */
    @Column(name = "HAS_ATTACHMENTS")
    protected Boolean hasAttachments = Boolean.FALSE;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getKpp() {
        return kpp;
    }

    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    public List<OrganizationAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<OrganizationAttachment> attachments) {
        this.attachments = attachments;
    }

    public Boolean getHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(Boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }
}
