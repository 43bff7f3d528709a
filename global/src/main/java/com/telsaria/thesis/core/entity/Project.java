/*
 * Maps a persistent project record to TM_PROJECT, with a required name, a required ProjectGroup
 * and an optional Organization. Rows are typed by a one-character TYPE column, and this class
 * writes "P". JOINED inheritance puts any subclass columns in their own tables, joined back to
 * this one. Each setter reads the old value through its getter, stores the new one, and calls
 * propertyChanged only when InstanceUtils.propertyValueEquals reports a difference.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.DeletePolicy;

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
import javax.persistence.Table;

/**
 * The display name is built from the name attribute alone through the %s pattern.
 */
@NamePattern("%s|name")
@DiscriminatorValue("P")
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.STRING, length = 1)
@Listeners("thesis_BelongOrganizationEntityListener")
@EnableRestore
@Entity(name = "tm$Project")
@Table(name = "TM_PROJECT")
@Inheritance(strategy = InheritanceType.JOINED)
public class Project extends StandardEntity implements BelongOrganization {
    private static final long serialVersionUID = 3975416102933131432L;

    /**
     * The column is NOT NULL and holds at most 100 characters, but setName checks neither.
     */
    @Column(name = "name", nullable = false, length = 100)
    protected String name;

    /**
     * DENY on the inverse side means a ProjectGroup still referenced by a Project is not to be
     * deleted. optional=false requires a group on every saved project, and LAZY defers loading it
     * until accessed.
     */
    @OnDeleteInverse(DeletePolicy.DENY)
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "PROJECT_GROUP_ID")
    protected ProjectGroup projectGroup;

    /**
     * Unlike projectGroup, this link may be null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Reading through getters rather than fields lets a subclass override of getName decide
        // the old and new values. For example, setName("A") on a project already named "A" leaves
        // __prev equal to __curr and fires no event.
        String __prev = getName();
        this.name = name;
        String __curr = getName();
        if (!InstanceUtils.propertyValueEquals(__prev, __curr)) {
            propertyChanged("name", __prev, __curr);
        }
    }

    public ProjectGroup getProjectGroup() {
        return projectGroup;
    }

    public void setProjectGroup(ProjectGroup projectGroup) {
        ProjectGroup __prev = getProjectGroup();
        this.projectGroup = projectGroup;
        ProjectGroup __curr = getProjectGroup();
        if (!InstanceUtils.propertyValueEquals(__prev, __curr)) {
            propertyChanged("projectGroup", __prev, __curr);
        }
    }

    /**
     * This satisfies BelongOrganization, so code typed to that interface reads and writes this
     * same field.
     */
    @Override
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public void setOrganization(Organization organization) {
        Organization __prev = getOrganization();
        this.organization = organization;
        Organization __curr = getOrganization();
        if (!InstanceUtils.propertyValueEquals(__prev, __curr)) {
            propertyChanged("organization", __prev, __curr);
        }
    }
}
