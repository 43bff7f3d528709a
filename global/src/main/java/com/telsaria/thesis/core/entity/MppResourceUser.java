/*
 * System-level entity in TM_MPP_RESOURCE_USER that links a resource name of up to 256 characters
 * to a platform User account.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.security.entity.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity(name = "tm$MppResourceUser")
@Table(name = "TM_MPP_RESOURCE_USER")
@SystemLevel
public class MppResourceUser extends StandardEntity {
    private static final long serialVersionUID = -3590895543447238820L;

    @Column(name = "RESOURCE_NAME", length = 256)
    protected String resourceName;

    /**
     * Many-to-one, so one user can back several resource names, and it is fetched lazily rather
     * than with the row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
