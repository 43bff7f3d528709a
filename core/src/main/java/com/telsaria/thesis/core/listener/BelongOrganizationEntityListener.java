/*
 * Fills in the organization of a BelongOrganization entity on insert when none is set, using the
 * organization of the current or substituted user. It is registered for any entity and ignores
 * those that are not BelongOrganization.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.thesis.core.entity.BelongOrganization;
import com.telsaria.thesis.core.entity.Organization;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component("thesis_BelongOrganizationEntityListener")
public class BelongOrganizationEntityListener implements BeforeInsertEntityListener<Entity> {
    private static Log log = LogFactory.getLog(BelongOrganizationEntityListener.class);

    public void onBeforeInsert(Entity entity, EntityManager em) {
        if (entity instanceof BelongOrganization) {
            BelongOrganization belongOrganization = (BelongOrganization) entity;
            if (belongOrganization.getOrganization() == null) {
                // The session source is fetched from AppBeans at call time rather than injected.
                UserSessionSource userSessionSource = (UserSessionSource) AppBeans.get(UserSessionSource.NAME);
                Organization organization = null;
                try {
                    // At most one row is read. If the user has no organization, or the id matches
                    // no user, the list is empty and organization stays null.
                    List organizations = em.createQuery("select u.organization from tm$User u " +
                            "   where u.id = :id").setParameter("id", userSessionSource.currentOrSubstitutedUserId())
                            .setMaxResults(1).getResultList();
                    if (!organizations.isEmpty()) {
                        organization = (Organization) organizations.get(0);
                    }
                } catch (Exception ex) {
                    log.error(ExceptionUtils.getStackTrace(ex));
                }
                // Runs whether or not the lookup succeeded, so null is written explicitly when
                // nothing was found.
                belongOrganization.setOrganization(organization);
            }
        }
    }
}
