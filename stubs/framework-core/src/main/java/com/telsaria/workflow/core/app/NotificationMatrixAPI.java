/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

/** Notifies the participants of a card's process about a process event, by the process's notification matrix. */
public interface NotificationMatrixAPI {

    String NAME = "workflow_NotificationMatrix";

    void notifyCardRole(Card card, CardRole cardRole, String state, Assignment assignment);

    void notifyUser(Card card, String state, User user);

    /** What a matrix cell asks for: a plain notice, or one about an action (an assignment) the user has to do. */
    enum NotificationType {
        SIMPLE, ACTION
    }
}
