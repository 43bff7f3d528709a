/*
 * Extends the workflow user group as a persistent entity with a lazily loaded link to an
 * organization and a named organization listener. The organization setter stores the value and
 * fires a "organization" change event only when the old and new values differ.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.workflow.core.entity.UserGroup;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@NamePattern("%s|name")
@Entity(name = "tm$UserGroup")
@Listeners("thesis_BelongOrganizationEntityListener")
@TrackEditScreenHistory
@Extends(UserGroup.class)
@DiscriminatorValue("10")
@EnableRestore
@SystemLevel(false)
public class TsUserGroup extends UserGroup implements BelongOrganization {

    private static final long serialVersionUID = -8930247701662324941L;

    /**
     * Loaded lazily, so reading it may need the entity to be attached or fetched with the
     * relation.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    @Override
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public void setOrganization(Organization organization) {
        Organization oldOrganization = getOrganization();
        this.organization = organization;
        Organization newOrganization = getOrganization();
        if (!InstanceUtils.propertyValueEquals(oldOrganization, newOrganization)) {
            propertyChanged("organization", oldOrganization, newOrganization);
        }
    }
}
