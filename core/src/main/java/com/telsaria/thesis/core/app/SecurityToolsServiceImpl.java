/*
 * Service-layer entry point for the security checks, passing each call straight to
 * SecurityToolsBean with the same arguments and returning its result unchanged.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collection;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_SecurityToolsService")
public class SecurityToolsServiceImpl implements SecurityToolsService {

    /**
     * Injected as the concrete class rather than through the SecurityTools interface.
     */
    @Inject
    protected SecurityToolsBean securityToolsBean;

    public boolean isUserInRoleAndActive(User user, String roleName) {
        return securityToolsBean.isUserInRoleAndActive(user, roleName);
    }

    public boolean isAssignable(User user, CardRole cardRole) {
        return securityToolsBean.isAssignable(user, cardRole);
    }

    public Collection<CardRole> getAssignable(Collection<CardRole> cardRoles) {
        return securityToolsBean.getAssignable(cardRoles);
    }
}
