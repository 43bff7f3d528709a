/*
 * Security role extension stored with discriminator "10" that adds one column, AD_GROUP_NAME, read
 * and written through a plain getter and setter that store the value as given, null included.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.security.entity.Role;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Extends(Role.class)
@Entity(name = "ts$Role")
@DiscriminatorValue("10")
@EnableRestore
public class TsRole extends Role {

    private static final long serialVersionUID = -5707664171782586501L;

    public String getAdGroupName() {
        return adGroupName;
    }

    public void setAdGroupName(String adGroupName) {
        this.adGroupName = adGroupName;
    }

    @Column(name = "AD_GROUP_NAME")
    protected String adGroupName;

}
