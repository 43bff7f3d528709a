package com.telsaria.thesis.core.app.reassign;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.List;

/**
 * Worker for reassign service implementation
 *
 */
public interface ReassignWorker {
    String NAME = "thesis_ReassignWorker";

    /**
     * Get the list of available additional actions for the given task
     * @param task task
     * @return list of available action IDs
     */
    List<String> getAvailableActions(Task task);

    /**
     * Reassign cards to another user
     *
     * @param cards      cards
     * @param roleCode   role code
     * @param newUser    new user
     * @param addMeAction action
     * @return true if the operation is success
     */
    boolean reassign(Collection<Card> cards, String roleCode, User newUser, String addMeAction);
}
