/*
 * Declares user and card-role checks: whether a user holds a role and is active, whether a card
 * role can be assigned to a user, and filtering assignable roles.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collection;

public interface SecurityTools {
    String NAME = "thesis_SecurityTools";

    boolean isUserInRoleAndActive(User user, String role);

    boolean isAssignable(User user, CardRole cardRole);

    Collection<CardRole> getAssignable(Collection<CardRole> cardRoles);
}
