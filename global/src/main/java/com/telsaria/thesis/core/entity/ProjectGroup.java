/*
 * Maps a persistent project group to TM_PROJECT_GROUP, with a required name, an optional parent
 * group and an optional Organization. Groups can nest through a self-referencing parent link, and
 * each Project points at one group. Every setter reads the old value through its getter, assigns
 * the new one, and calls propertyChanged only when InstanceUtils.propertyValueEquals says the two
 * differ.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@NamePattern("%s|name")
@Listeners("thesis_BelongOrganizationEntityListener")
@TrackEditScreenHistory
@EnableRestore
@Entity(name = "tm$ProjectGroup")
@Table(name = "TM_PROJECT_GROUP")
public class ProjectGroup extends StandardEntity implements BelongOrganization {
    private static final long serialVersionUID = 6570084847174359171L;

    /**
     * These are the same constraints as Project.name: NOT NULL and at most 100 characters, with no
     * check in the setter.
     */
    @Column(name = "name", nullable = false, length = 100)
    protected String name;

    /**
     * A null parent marks a top-level group. The link is nullable because optional keeps its JPA
     * default of true.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_PROJECT_GROUP_ID")
    protected ProjectGroup parentProjectGroup;

    /**
     * The organization may be null, and the overridden accessors below expose it through
     * BelongOrganization.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String __prev = getName();
        this.name = name;
        String __curr = getName();
        if (!InstanceUtils.propertyValueEquals(__prev, __curr)) {
            propertyChanged("name", __prev, __curr);
        }
    }

    public ProjectGroup getParentProjectGroup() {
        return parentProjectGroup;
    }

    public void setParentProjectGroup(ProjectGroup parentProjectGroup) {
        // For example, moving a group from parent X to parent Y fires
        // propertyChanged("parentProjectGroup", X, Y). Setting X again on a group already under X
        // fires nothing.
        ProjectGroup __prev = getParentProjectGroup();
        this.parentProjectGroup = parentProjectGroup;
        ProjectGroup __curr = getParentProjectGroup();
        if (!InstanceUtils.propertyValueEquals(__prev, __curr)) {
            propertyChanged("parentProjectGroup", __prev, __curr);
        }
    }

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
