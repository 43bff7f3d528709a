/*
 * Answers yes-or-no questions about the user of the session from the injected UserSessionSource.
 * Card and task checks compare the session's current-or-substituted user with the users in card
 * roles, a task's initiator or a card's substituted creator. Role checks look names up in a
 * session's role collection. Each method reads the session afresh on every call, so the class
 * keeps no state beyond the injected source. The combined creator-or-initiator checks
 * short-circuit: the initiator check runs only when the creator check is false.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;

import java.util.Collection;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("thesis_UserSessionTools")
public class UserSessionToolsImpl implements UserSessionTools {

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * Scans the card's roles for one whose code equals procRoleCode and whose user equals the
     * current or substituted user. A null or empty role collection gives false without entering
     * the loop. The proc that the role belongs to is not compared here.
     */
    @Override
    public boolean isCurrentUserInProcRole(Card card, String procRoleCode) {
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        if (CollectionUtils.isNotEmpty(card.getRoles())) {
            for (CardRole cardRole : card.getRoles()) {
                if (cardRole.getCode().equals(procRoleCode) && user.equals(cardRole.getUser())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works like the two-argument overload but also requires the role's proc code to match
     * procCode. That match uses StringUtils.equals, so two null codes count as equal. Roles
     * without a user are skipped.
     */
    @Override
    public boolean isCurrentUserInProcRole(Card card, String procCode, String procRoleCode) {
        User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        if (card.getRoles() != null) {
            for (CardRole cardRole : card.getRoles()) {
                if (StringUtils.equals(procCode, cardRole.getProcRole().getProc().getCode()) &&
                        procRoleCode.equals(cardRole.getCode()) && cardRole.getUser() != null && cardRole.getUser().equals(currentUser)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isCurrentUserTaskInitiator(Task task) {
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        return user.equals(task.getInitiator());
    }

    @Override
    public boolean isCurrentUserTaskCreatorOrInitiator(Task task) {
        return isCurrentUserCardCreator(task) || isCurrentUserTaskInitiator(task);
    }

    @Override
    public boolean isCurrentUserCardCreatorOrInitiator(Card card) {
        return isCurrentUserCardCreator(card) || isCurrentUserCardInitiator(card);
    }

    /**
     * Returns true only for a role that belongs to the card's own proc, is held by the current or
     * substituted user and has the code 10-Initiator or Initiator. A card without a proc or
     * without roles gives false.
     */
    @Override
    public boolean isCurrentUserCardInitiator(Card card) {
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        Proc proc = card.getProc();
        if (proc != null && card.getRoles() != null) {
            for (CardRole cardRole : card.getRoles()) {
                if (proc.equals(cardRole.getProcRole().getProc()) &&
                        user.equals(cardRole.getUser()) &&
                        ("10-Initiator".equals(cardRole.getCode()) ||
                        "Initiator".equals(cardRole.getCode())))
                    return true;
            }
        }
        return false;
    }

    /**
     * Compares against the card's substituted creator; the task creator-or-initiator check also
     * uses this for tasks.
     */
    @Override
    public boolean isCurrentUserCardCreator(Card card) {
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        return user.equals(card.getSubstitutedCreator());
    }

    @Override
    public boolean isCurrentUserAdministrator() {
        return isCurrentUserInRole("Administrators");
    }

    @Override
    public boolean isSessionUserAdministrator(UserSession userSession) {
        return isSessionUserInRole(userSession, "Administrators");
    }

    @Override
    public boolean isCurrentUserInRole(String role) {
        return userSessionSource.getUserSession().getRoles().contains(role);
    }

    @Override
    public boolean isSessionUserInRole(UserSession userSession, String role) {
        return userSession.getRoles().contains(role);
    }

    /**
     * Stops at the first name found in the session's roles; an empty roles argument yields false.
     */
    @Override
    public boolean isCurrentUserInAnyRole(String... roles) {
        Collection<String> userRoles = userSessionSource.getUserSession().getRoles();
        for (String role : roles) {
            if (userRoles.contains(role)) return true;
        }
        return false;
    }

    @Override
    public boolean isSessionUserInAnyRole(UserSession userSession, String... roles) {
        Collection<String> userRoles = userSession.getRoles();
        for (String role : roles) {
            if (userRoles.contains(role)) return true;
        }
        return false;
    }
}
