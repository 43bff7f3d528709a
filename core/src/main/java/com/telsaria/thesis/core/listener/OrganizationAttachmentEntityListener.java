/*
 * Keeps an organization's hasAttachments flag in step with its attachments: it is set on insert
 * and cleared when the last attachment is deleted.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.OrganizationAttachment;

import org.springframework.stereotype.Component;

@Component("thesis_OrganizationAttachmentEntityListener")
public class OrganizationAttachmentEntityListener implements BeforeInsertEntityListener<OrganizationAttachment>, BeforeDeleteEntityListener<OrganizationAttachment>  {
    @Override
    public void onBeforeInsert(OrganizationAttachment entity, EntityManager em) {
        entity.getOrganization().setHasAttachments(true);
    }

    @Override
    public void onBeforeDelete(OrganizationAttachment entity, EntityManager em) {
        Organization organization = entity.getOrganization();
        // The attachment is removed from the collection first. Otherwise it would still be
        // counted, and deleting the last attachment would never clear the flag.
        organization.getAttachments().remove(entity);
        if (organization.getAttachments().isEmpty())
            organization.setHasAttachments(false);
    }
}
