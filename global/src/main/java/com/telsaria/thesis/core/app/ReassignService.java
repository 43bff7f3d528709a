/*
 * Declares reassignment of cards to a delegate user. getAvailableActions lists action codes for a
 * task, and reassign applies one action with a description to a collection of cards.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.List;

public interface ReassignService {
    String NAME = "thesis_ReassignService";

    /**
     * Action codes that may be passed as the action argument of reassign.
     */
    String ADD_ME_AS_OBSERVER_ACTION = "addMeAsObserver";
    String ADD_ME_AS_CONTROLLER_ACTION = "addMeAsController";
    String NO_CHANGES_ACTION = "noChanges";

    List<String> getAvailableActions(Task task);

    boolean reassign(Collection<Card> cards, String action, User reassignDelegate, String description);
}
