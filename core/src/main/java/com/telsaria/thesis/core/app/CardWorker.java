/*
 * Contract for reading a card's active assignments, as a single assignment, as their ids or as the
 * full list, and for a text of its current actors.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.UUID;

public interface CardWorker {
	String NAME = "docflow_CardWorker";

    Assignment findActiveAssignment(Card card);

    List<UUID> getActiveAssignmentsIds(Card card);

    List<Assignment> getActiveAssignments(Card card);

    String getCurrentActorsString(Card card);
}
