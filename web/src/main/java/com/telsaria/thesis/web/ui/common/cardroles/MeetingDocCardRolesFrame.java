/*
 * Adds meeting participants and the chairman as process actors on a meeting document card when an
 * endorsement-type process is chosen, and warns about users who lack the required security role.
 * initEndorsementMeetingDocActors fills tmpCardRolesDs for the process and builds a map from login
 * to the role codes already on the card for the same jBPM process key. It then adds each
 * participant holding "doc_endorsement" as an "Endorsement" actor unless that actor is already
 * present. initChairmanActor does the same for the chairman, sharing the map and the builder of
 * names without roles, and returns a separate warning for protocol approval. All warnings are
 * combined into a single notification.
 */
package com.telsaria.thesis.web.ui.common.cardroles;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingParticipant;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class MeetingDocCardRolesFrame extends TsCardRolesFrame {

    public void initMeetingDocActors(Proc proc) {
        if (getEndorsementCodes().contains(proc.getCode())) {
            initEndorsementMeetingDocActors(proc);
        }
    }

    protected List<String> getEndorsementCodes() {
        // initMeetingDocActors checks only membership in this list, so any other process code does
        // nothing.
        return Lists.newArrayList("ProtocolEndorsement", "AgendaEndorsement", "Endorsement");
    }

    protected void initEndorsementMeetingDocActors(Proc proc) {
        if (card == null) {
            return;
        }

        // When the document kind disables adding process actors, no actors are added and no
        // warning is shown.
        if (((MeetingDoc) card).getDocKind().getDisableAddProcessActors()) {
            return;
        }

        // Reloaded with the "edit" view when roles are not loaded or are null, because fillForProc
        // and getRoleName iterate over the process roles.
        if (!PersistenceHelper.isLoaded(proc, "roles") || proc.getRoles() == null) {
            proc = (Proc) getDsContext().getDataSupplier().reload((Entity) proc, "edit");
        }

        tmpCardRolesDs.fillForProc(proc);

        // Maps each login to the role codes that user already holds for this process; it prevents
        // duplicate actors and grows as actors are added below.
        Map<String, List<String>> usersOnRoles = new HashMap<>();
        boolean isApproverExist = false;
        if (card.getRoles() != null) {
            for (CardRole role : card.getRoles()) {
                if (role.getUser() == null) {
                    continue;
                }

                // Compares by jBPM process key rather than entity identity, so roles still match a
                // process that was reloaded above.
                if (!role.getProcRole().getProc().getJbpmProcessKey().equals(proc.getJbpmProcessKey())) {
                    continue;
                }

                List<String> userRoles = usersOnRoles.get(role.getUser().getLogin());
                if (userRoles != null) {
                    userRoles.add(role.getCode());
                } else {
                    userRoles = new ArrayList<>();
                    userRoles.add(role.getCode());
                    usersOnRoles.put(role.getUser().getLogin(), userRoles);
                }

                // An existing Approver makes initChairmanActor leave the chairman alone for
                // protocol endorsement.
                if (role.getCode().equals("Approver")) {
                    isApproverExist = true;
                }
            }
        }

        MeetingDoc meetingDoc = (MeetingDoc) card;
        StringBuilder userWithoutRoles = new StringBuilder();
        if (CollectionUtils.isNotEmpty(meetingDoc.getParticipants())) {
            for (MeetingParticipant participant : meetingDoc.getParticipants()) {
                if (participant.getUser() != null) {
                    // Reloaded with the "user.cloneTask" view so that getUserRoles can be read.
                    TsUser user = (TsUser) getDsContext().getDataSupplier().reload((Entity) participant.getUser(), "user.cloneTask");

                    boolean isContainRole = false;
                    for (UserRole userRole : user.getUserRoles()) {
                        if (userRole.getRole() != null && "doc_endorsement".equals(userRole.getRole().getName())) {
                            isContainRole = true;
                            break;
                        }
                    }

                    if (!isContainRole) {
                        // Participants without the role are not added; their names are collected
                        // as "name, " for the warning.
                        userWithoutRoles.append(formatTools.formatOfficial(user, userSessionSource.getLocale())).append(", ");
                        continue;
                    }

                    if (isExistReadOnlyCardRole("Endorsement", user, proc)) {
                        continue;
                    }

                    if (usersOnRoles.get(user.getLogin()) != null && usersOnRoles.get(user.getLogin()).contains("Endorsement")) {
                        continue;
                    }

                    addProcActor(proc, "Endorsement", user, 1, true, true);
                    // Recording the new role stops initChairmanActor from adding the same user
                    // again when the chairman is also a participant.
                    usersOnRoles.computeIfAbsent(user.getLogin(), k -> new ArrayList<>()).add("Endorsement");
                }
            }
        }

        String messageForApprover = initChairmanActor(proc, usersOnRoles, isApproverExist, userWithoutRoles);

        // Three outcomes: both warnings joined by a newline, only the names without roles, or only
        // the approver message.
        if (userWithoutRoles.length() > 0 && StringUtils.isNotBlank(messageForApprover)) {
            // Drops the trailing ", ", so "A, B, " becomes "A, B"; a comma in the result selects
            // the plural "invalidUsers.message" key.
            String names = userWithoutRoles.substring(0, userWithoutRoles.length() - 2);
            showNotification(messages.formatMessage(this.getClass(), names.contains(",") ? "invalidUsers.message" : "invalidUser.message",
                    names, getRoleName(proc, "Endorsement")) + "\n" + messageForApprover, Frame.NotificationType.WARNING);
        } else if (userWithoutRoles.length() > 0) {
            String names = userWithoutRoles.substring(0, userWithoutRoles.length() - 2);
            showNotification(messages.formatMessage(this.getClass(), names.contains(",") ? "invalidUsers.message" : "invalidUser.message",
                    names, getRoleName(proc, "Endorsement")), Frame.NotificationType.WARNING);
        } else if (StringUtils.isNotBlank(messageForApprover)) {
            showNotification(messageForApprover, Frame.NotificationType.WARNING);
        }

    }

    /**
     * For ProtocolEndorsement the chairman becomes "Approver" and needs "doc_approver"; otherwise
     * the chairman becomes "Endorsement" and needs "doc_endorsement". Returns warning text only
     * when a protocol chairman lacks doc_approver, otherwise null.
     */
    protected String initChairmanActor(Proc proc, Map<String, List<String>> usersOnRoles, boolean isApproverExist, StringBuilder userWithoutRoles) {
        MeetingDoc meetingDoc = (MeetingDoc) card;
        String messageForApprover = null;
        if (meetingDoc.getChairman() != null) {
            boolean isProtocol = "ProtocolEndorsement".equals(proc.getCode());
            if (isProtocol && isApproverExist) {
                return messageForApprover;
            }

            String roleType = isProtocol ? "Approver" : "Endorsement";
            String roleName = isProtocol ? "doc_approver" : "doc_endorsement";

            boolean isContainRole = false;
            TsUser user = (TsUser) getDsContext().getDataSupplier().reload((Entity) meetingDoc.getChairman(), "user.cloneTask");
            for (UserRole userRole : user.getUserRoles()) {
                if (userRole.getRole() != null && roleName.equals(userRole.getRole().getName())) {
                    isContainRole = true;
                    break;
                }
            }

            if (!isContainRole) {
                if (isProtocol) {
                    messageForApprover = messages.formatMessage(this.getClass(), "invalidUser.message",
                            formatTools.formatOfficial(user, userSessionSource.getLocale()), getRoleName(proc, "Approver"));
                } else if (!(", " + userWithoutRoles).contains(", " + formatTools.formatOfficial(user, userSessionSource.getLocale()) + ", ")) {
                    userWithoutRoles.append(formatTools.formatOfficial(user, userSessionSource.getLocale())).append(", ");
                }

                return messageForApprover;
            }

            if (isExistReadOnlyCardRole(roleType, user, proc)) {
                return messageForApprover;
            }

            if (usersOnRoles.get(user.getLogin()) != null && usersOnRoles.get(user.getLogin()).contains(roleType)) {
                return messageForApprover;
            }

            addProcActor(proc, roleType, user, 1, true, true);
        }

        return messageForApprover;
    }

    /**
     * Returns the display name of the process role with this code, or "" when none matches.
     */
    protected String getRoleName(Proc proc, String roleCode) {
        for (ProcRole procRole : proc.getRoles()) {
            if (procRole.getCode().equals(roleCode))
                return procRole.getName();
        }
        return "";
    }

}
