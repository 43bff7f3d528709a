/*
 * Maps an account that belongs to an organization: rows in DF_ORGANIZATION_ACCOUNT whose
 * single-character TYPE column holds O are loaded as this subclass of Account.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity(name = "df$OrganizationAccount")
@Table(name = "DF_ORGANIZATION_ACCOUNT")
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.STRING, length = 1)
@DiscriminatorValue("O")
@NamePattern("%s|no")
public class OrganizationAccount extends Account {

    private static final long serialVersionUID = -3130926694298044826L;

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
