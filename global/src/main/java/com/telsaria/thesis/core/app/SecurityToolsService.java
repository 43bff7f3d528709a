/*
 * Declares the same three methods as SecurityTools, with identical signatures, under its own name
 * constant: a role-and-active check, an assignability check and a filter.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collection;

public interface SecurityToolsService {
    String NAME = "thesis_SecurityToolsService";

    boolean isUserInRoleAndActive(User user, String role);

    boolean isAssignable(User user, CardRole cardRole);

    Collection<CardRole> getAssignable(Collection<CardRole> cardRoles);
}
