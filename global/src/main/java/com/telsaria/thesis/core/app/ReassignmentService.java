package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.ReassignmentEntityInfo;
import com.telsaria.thesis.core.entity.ReassignmentGroup;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Moves a user's owned entities and process roles to another user before the user is deactivated.
 */
public interface ReassignmentService {
    String NAME = "docflow_ReassignmentService";

    /**
     * is reassignment possible
     * @return boolean
     */
    boolean reassignmentUserAvailable(User user);

    /**
     * get groups of entitites to reassign
     * @return list of groups
     */
    List<ReassignmentGroup> getReassignmentGroups(User user, Integer reassignmentType);

    /**
     * change entities owner from oldOwner to newOwner
     */
    void changeSetEntityOwner(ReassignmentEntityInfo entity, User oldOwner, User newOwner);

    /**
     * cancel entities process
     */
    void cancelProcess(ReassignmentEntityInfo entity, User user);

    /**
     * reload entity and it's process (if exists)
     * @return reloaded entity info
     */
    ReassignmentEntityInfo reloadInfo(ReassignmentEntityInfo entity, User user);

    /**
     * deactivate user
     */
    void deactivateUser(User user);

    /**
     * check if entity is card and is pattern
     * @return true if entity is card and is pattern
     */
    boolean cardIsPattern(ReassignmentEntityInfo entity);

    /**
     * send notification that process initiator and participants of the card changed
     */
    void sendProcessInitiatorParticipantsChangedNotification(Card card, User subscribedUser);

    /**
     * send notification that participants of the card changed to the process initiator found among the roles
     */
    void sendProcessInitiatorParticipantsChangedNotification(Card card, java.util.Collection<CardRole> roles);
    /**
     * load card roles change info of current card & process
     * @return Map with CardRole as a key and EntityLogItem as a value
     */
    Map<CardRole, EntityLogItem> getCardRolesChangeLog(Assignment assignment);

    /**
     * create process assignment with comment.
     */
    void createCardRolesChangedAssignment(Card card, String comment);

    /**
     * get all assignments of particular state
     */
    Collection<Assignment> getCardStateAssignments(Card card, String stateName);

    /**
     * signal process of the card after reassignment.
     */
    void signalProcessAfterReassignment(Card card, String taskId);
}
