/*
 * Default collector that loads a card's assignments in its current process, keeping only those
 * from the latest iteration. Subclasses can change the restart states and the excluded outcomes
 * through the two protected hooks.
 */
package com.telsaria.thesis.web.app.cardroles;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;

public class StandardAssignmentsCollector implements LastProcIterationAssignmentsCollector {

    @Override
    public Collection<Assignment> getLastProcessIterationAssignments(Card card) {
        LoadContext ctx = new LoadContext(Assignment.class)
                .setView("resolutions");
        // The "outcome is null" test keeps assignments without an outcome, which a NOT IN test
        // alone would reject under SQL null logic. Finished assignments pass only if they finished
        // no earlier than the latest finished restart-state assignment. If no restart-state
        // assignment has finished, the maximum is null and only unfinished assignments pass.
        ctx.setQueryString("select a from wf$Assignment a " +
                "where a.card.id = :cardId " +
                "and a.proc.code = :procCode " +
                "and (a.outcome is null or a.outcome not in (:exclOutcomes)) " +
                "and (a.finished is null or a.finished >= (select max(a1.finished) from wf$Assignment a1 " +
                    "where a1.card.id = :cardId and a1.proc.code = :procCode " +
                    "and a1.name in (:procRestartedStates)))")
                .setParameter("cardId", card)
                .setParameter("procCode", card.getProc().getCode())
                .setParameter("exclOutcomes", getExcludedAssignmentOutcomes())
                .setParameter("procRestartedStates", getProcessNewIterationStates());

        return AppBeans.get(DataService.class).loadList(ctx);
    }

    @Override
    public String getProcessInitiatorRoleCode() {
        return "Initiator";
    }

    protected Collection<String> getProcessNewIterationStates() {
        return Lists.newArrayList("Started");
    }

    /**
     * Assignments ending with these outcomes are left out of the result.
     */
    protected Collection<String> getExcludedAssignmentOutcomes() {
        return Lists.newArrayList(
                "REASSIGN_ACTION", "ParticipantsChanged", "Saved");
    }
}
