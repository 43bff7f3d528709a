/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.Set;
import java.util.Map;

/** The process engine as a service; implemented by the core tier. */
public interface WfService {

    String NAME = "workflow_WfService";

    Set<AssignmentInfo> getAssignmentInfos(Card card);

    boolean processStarted(Card card);

    Map<String, Object> getProcessVariables(Card card);

    /** Starts the card's process (the card holds the process and its roles). */
    void startProcess(Card card);

    /** Whether the current (or substituted) user holds the role of that code on the card. */
    boolean isCurrentUserInProcRole(com.telsaria.workflow.core.entity.Card card, String roleCode);

    /** Deletes the user's notifications (sys messages) about the card; how many there were. */
    int deleteNotifications(Card card, com.telsaria.cuba.security.entity.User user);

    /** Deletes the user's notification of the card. */
    void deleteNotification(com.telsaria.workflow.core.entity.CardInfo cardInfo,
                            com.telsaria.cuba.security.entity.User user);

    /** Finishes the assignment with the outcome (the transition taken) and the comment. */
    void finishAssignment(java.util.UUID assignmentId, String outcome, String comment);

    /** Cancels the card's running process: it ends, the card's state becomes Canceled. */
    void cancelProcess(Card card);

    /** Sets variables of the card's running process (adds new ones, overwrites existing ones). */
    void setProcessVariables(Card card, Map<String, Object> variables);

    /**
     * Finishes the assignment; a subprocess card a form of the action made (or null) has its own
     * process started afterwards.
     */
    default void finishAssignment(java.util.UUID assignmentId, String outcome, String comment, Card subProcCard) {
        finishAssignment(assignmentId, outcome, comment);
        if (subProcCard != null) {
            startProcess(subProcCard);
        }
    }

    /** Starts the card's process, then the process of the subprocess card a form of the action made (or null). */
    default void startProcess(Card card, Card subProcCard) {
        startProcess(card);
        if (subProcCard != null) {
            startProcess(subProcCard);
        }
    }

    /** Removes a subprocess card whose action was cancelled. */
    default void removeSubProcCard(Card card) {
        com.telsaria.cuba.core.global.CommitContext commitContext = new com.telsaria.cuba.core.global.CommitContext();
        commitContext.addInstanceToRemove(card);
        com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.app.DataService.class).commit(commitContext);
    }
}
