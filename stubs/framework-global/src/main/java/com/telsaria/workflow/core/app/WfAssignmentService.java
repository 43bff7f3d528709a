/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.List;

/** Reassigns a card's open assignments of a state when its roles change; implemented by the core tier. */
public interface WfAssignmentService {

    String NAME = "workflow_WfAssignmentService";

    /** Gives the state's assignments of the card to the users of the new roles (oldRoles: the roles before the change). */
    void reassign(Card card, String state, List<CardRole> newRoles, List<CardRole> oldRoles, String comment);
}
