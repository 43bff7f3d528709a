/*
 * Marks an entity that exposes a single organization property.
 */
package com.telsaria.thesis.core.entity;

public interface BelongOrganization {
    String[] PROPERTIES = {"organization"};

    public Organization getOrganization();

    public void setOrganization(Organization organization);
}
