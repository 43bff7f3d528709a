/*
 * Declares the workflow queries that ProcessInfo answers: process and state lookups, a card's
 * active process and current role codes, single- versus multi-user role checks, decision script
 * evaluation and activity-graph building.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.thesis.core.entity.processinfo.ActivitiesGraph;
import com.telsaria.thesis.core.entity.processinfo.ActivityNode;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.entity.ProcState;

import java.util.List;

import javax.annotation.Nullable;

public interface ProcessInfoAPI {
    /**
     * ProcessInfo registers itself as a component under this name.
     */
    String NAME = "thesis_ProcessInfo";

    List<String> getCurrentStateCardRoleCodes(Card card);

    ActivitiesGraph getActivitiesGraph(Proc proc);

    Boolean isDecisionTrue(ActivityNode node, Card card, Proc proc);

    String getProcStatesAsString(String procCode);

    List<String> getProcStateNames(Proc proc);

    List<ProcState> getProcStates(Proc proc);

    List<ProcState> loadProcStatesInclusively(Proc proc, List<String> includedStateNames);

    List<ProcState> loadProcStatesExclusively(Proc proc, List<String> excludedStateNames);

    Proc loadProcByCode(String procCode, String viewName);

    boolean isSingleUserProcRole(@Nullable ProcRole procRole);

    /**
     * ProcessInfo implements this as the negation of isSingleUserProcRole, so a null role counts
     * as multi-user.
     */
    boolean isMultiUserProcRole(@Nullable ProcRole procRole);

    @Nullable
    Proc getActiveProcess(Card card);

    @Nullable
    Proc getActiveProcess(Card card, String viewName);

    boolean isActiveProcessExists(Card card);
}
