/*
 * Strategy for loading a card's latest process-iteration assignments and naming the process
 * initiator's role code.
 */
package com.telsaria.thesis.web.app.cardroles;

import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;

public interface LastProcIterationAssignmentsCollector {

    Collection<Assignment> getLastProcessIterationAssignments(Card card);

    String getProcessInitiatorRoleCode();
}
