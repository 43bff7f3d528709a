package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;

/**
 * Declares yes-or-no checks about users: whether the current user holds a process role on a card,
 * created or initiated a card or task, is an administrator, or has one of the named roles. The
 * isSessionUser variants ask the same about a given UserSession instead of the current user.
 */
public interface UserSessionTools {

    String NAME = "thesis_UserSessionTools";

    boolean isCurrentUserInProcRole(Card card, String procRoleName);
    boolean isCurrentUserInProcRole(Card card, String procName, String procRoleCode);
    boolean isCurrentUserTaskInitiator(Task task);
    boolean isCurrentUserTaskCreatorOrInitiator(Task task);
    boolean isCurrentUserCardInitiator(Card card);
    boolean isCurrentUserCardCreator(Card card);
    boolean isCurrentUserCardCreatorOrInitiator(Card card);
    boolean isCurrentUserAdministrator();
    boolean isCurrentUserInRole(String roleName);
    boolean isCurrentUserInAnyRole(String... roleNames);
    boolean isSessionUserAdministrator(UserSession userSession);
    boolean isSessionUserInRole(UserSession userSession, String roleName);
    boolean isSessionUserInAnyRole(UserSession userSession, String... roleNames);
}
