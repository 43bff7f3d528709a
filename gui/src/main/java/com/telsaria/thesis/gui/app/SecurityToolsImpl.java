/*
 * Client-side SecurityTools bean, registered as thesis_SecurityTools, that forwards role
 * membership, card-role assignability and assignable-role filtering checks to the injected
 * SecurityToolsService and returns its results unchanged.
 */
package com.telsaria.thesis.gui.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.SecurityTools;
import com.telsaria.thesis.core.app.SecurityToolsService;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collection;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("thesis_SecurityTools")
public class SecurityToolsImpl implements SecurityTools {

    @Inject
    protected SecurityToolsService securityToolsService;

    @Override
    public boolean isUserInRoleAndActive(User user, String roleName) {
        return securityToolsService.isUserInRoleAndActive(user, roleName);
    }

    @Override
    public boolean isAssignable(User user, CardRole cardRole) {
        return securityToolsService.isAssignable(user, cardRole);
    }

    /**
     * The filtering of the given card roles is done entirely by the service.
     */
    @Override
    public Collection<CardRole> getAssignable(Collection<CardRole> cardRoles) {
        return securityToolsService.getAssignable(cardRoles);
    }
}
