/*
 * Loads the assignment history of a card's process and reduces it to the assignments of the latest
 * run. init must come first, because loadHistory reads the card and process from the creation
 * object. filterHistory also asks the creation helper whether two dates count as parallel.
 * Subclasses supply only a process code.
 */
package com.telsaria.thesis.web.ui.common.bpmn.assignment;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.thesis.web.ui.common.bpmn.BpmnCreation;
import com.telsaria.thesis.web.ui.common.bpmn.BpmnCreationHelper;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.inject.Inject;

public abstract class BpmnAssignmentHelper {
    @Inject
    protected DataService dataService;

    protected BpmnCreationHelper creationHelper;
    protected BpmnCreation c;

    /**
     * Code for the kind of process a subclass serves.
     */
    public abstract String getProcessCode();

    public void init(BpmnCreation creation, BpmnCreationHelper creationHelper) {
        this.creationHelper = creationHelper;
        this.c = creation;
    }

    public List<Assignment> loadHistory() {
        LoadContext<Assignment> loadContext = new LoadContext<>(Assignment.class)
                .setView("bpmn-history-creation");

        // AND binds tighter than OR, so the query matches the card itself or cards whose process
        // family card is this card; it keeps rows with a user for the given process, newest first.
        loadContext.setQueryString(
                "select a from wf$Assignment a " +
                        "where a.card.id in (select c.id from wf$Card c " +
                        "   where c.id = :card " +
                        "   or c.procFamily.card is not null " +
                        "   and c.procFamily.card.id = :card) " +
                        "and a.user is not null " +
                        "and a.proc.id = :proc " +
                        "order by a.createTs desc")
                .setParameter("card", c.card)
                .setParameter("proc", c.proc);

        List<Assignment> assignments = dataService.loadList(loadContext);

        return filterHistory(assignments);
    }

    // walks the history from the oldest assignment and keeps only the latest run of the process
    protected List<Assignment> filterHistory(List<Assignment> origin) {
        LinkedList<Assignment> result = new LinkedList<>();
        LinkedList<Assignment> lastTempResult = new LinkedList<>();
        Date lastCancelDate = null;

        // Walking the newest-first list backwards visits the oldest first, and addFirst puts the
        // result back in newest-first order.
        for (ListIterator<Assignment> iterator = origin.listIterator(origin.size()); iterator.hasPrevious();) {
            Assignment assignment = iterator.previous();

            // A cancellation ends the current run; its finish date is kept so later assignments
            // that finished alongside it can be given to that run.
            if (isCancelledAssignment(assignment)) {
                lastCancelDate = assignment.getFinished();
                lastTempResult = result;
                result = new LinkedList<>();
                continue;
            }

            // Only assignments created in parallel with this start stay in the run; if none
            // remain, the old run goes to lastTempResult and a new run begins with this start.
            if (isStartedAssignment(assignment)) {
                boolean newResult = false;
                result.removeIf(ass ->
                        !creationHelper.isParallelAssignmentDate(assignment.getCreateTs(), ass.getCreateTs())
                );
                if (result.size() == 0)
                    newResult = true;

                if (newResult) {
                    lastTempResult = result;
                    result = new LinkedList<>();
                    result.add(assignment);
                } else {
                    result.addFirst(assignment);
                }
                continue;
            }

            // Assignments that finished in parallel with the last cancellation belong to the
            // cancelled run rather than the current one.
            if (lastCancelDate != null
                    && assignment.getFinished() != null
                    && creationHelper.isParallelAssignmentDate(assignment.getFinished(), lastCancelDate)) {
                lastTempResult.addFirst(assignment);
            } else {
                result.addFirst(assignment);
            }
        }

        // Falls back to the previous run when nothing followed the last cancellation, for example
        // when the process was just cancelled.
        if (!result.isEmpty())
            return result;
        else return lastTempResult;
    }

    protected boolean isStartedAssignment(Assignment assignment) {
        return "Started".equals(assignment.getName());
    }

    /**
     * Matches the exact name "Canceled", spelled with one l.
     */
    protected boolean isCancelledAssignment(Assignment assignment) {
        return "Canceled".equals(assignment.getName());
    }
}
