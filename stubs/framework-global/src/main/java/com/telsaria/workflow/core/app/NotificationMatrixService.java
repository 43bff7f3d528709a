/* Stand-in for the framework's global tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

/** Sends the notifications the process's notification matrix prescribes for a card's state. */
public interface NotificationMatrixService {

    String NAME = "workflow_NotificationMatrixService";

    void notify(Card card, String state, List<User> excludedUsers, NotificationMatrixMessage.MessageGenerator messageGenerator);
}
