/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.global;

import com.telsaria.workflow.core.entity.Assignment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** An open assignment on a card: its id, its activity name and the actions (transitions) it offers. */
public class AssignmentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID assignmentId;
    private final String name;
    private final String description;
    private final List<String> actions = new ArrayList<>();
    private com.telsaria.workflow.core.entity.Card card;

    public AssignmentInfo(Assignment assignment) {
        this(assignment.getId(), assignment.getName(), assignment.getDescription());
        this.card = assignment.getCard();
    }

    public AssignmentInfo(UUID assignmentId, String name, String description) {
        this.assignmentId = assignmentId;
        this.name = name;
        this.description = description;
    }

    public UUID getAssignmentId() {
        return assignmentId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The card the assignment is on (a subprocess card for a subprocess's assignment). */
    public com.telsaria.workflow.core.entity.Card getCard() {
        return card;
    }

    public void setCard(com.telsaria.workflow.core.entity.Card card) {
        this.card = card;
    }

    public List<String> getActions() {
        return actions;
    }

    @Override
    public String toString() {
        return name + actions;
    }
}
