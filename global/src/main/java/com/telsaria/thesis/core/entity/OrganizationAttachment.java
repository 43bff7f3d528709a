/*
 * Specializes Attachment so that an attachment can point at an Organization. It is stored under
 * discriminator value X, and lifecycle events go to the listener bean named in @Listeners.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.workflow.core.entity.Attachment;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "df$OrganizationAttachment")
@Listeners("thesis_OrganizationAttachmentEntityListener")
@DiscriminatorValue("X")
public class OrganizationAttachment extends Attachment {

    private static final long serialVersionUID = 6365513815320317222L;

    /**
     * Loaded lazily, so the organization's fields are fetched only when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }
}
