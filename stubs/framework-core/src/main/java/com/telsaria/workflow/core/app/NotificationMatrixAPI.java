/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collection;

/** Notifies the participants of a card's process about a process event, by the process's notification matrix. */
public interface NotificationMatrixAPI {

    String NAME = "workflow_NotificationMatrix";

    void notifyCardRole(Card card, CardRole cardRole, String state, Assignment assignment);

    void notifyUser(Card card, String state, User user);

    /**
     * Notifies the card's roles of its process as the matrix names them for the state the card enters (an end state
     * too), each with a null assignment; the roles given (the state's holders, notified with their assignments) and
     * their users get nothing more.
     */
    void notifyByCard(Card card, String state, Collection<CardRole> assigned);

    /** What a matrix cell asks for: a plain notice, or one about an action (an assignment) the user has to do. */
    enum NotificationType {
        SIMPLE, ACTION
    }
}
