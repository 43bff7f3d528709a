/*
 * Declares read-only queries about workflow processes. These cover a process's activity graph,
 * decision evaluation for a node against a card, and the role codes and states of processes. They
 * also load states by name lists and processes by code, classify process roles as single- or
 * multi-user, and find a card's active process.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.processinfo.ActivitiesGraph;
import com.telsaria.thesis.core.entity.processinfo.ActivityNode;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.entity.ProcState;

import java.util.List;

import javax.annotation.Nullable;

public interface ProcessInfoService {
    String NAME = "thesis_ProcessInfoService";

    ActivitiesGraph getActivitiesGraph(Proc proc);

    /**
     * Returns a boxed Boolean rather than a primitive, evaluated for the given node, card and
     * process together.
     */
    Boolean isDecisionTrue(ActivityNode node, Card card, Proc proc);

    List<String> getCurrentStateCardRoleCodes(Card card);

    String getProcStatesAsString(String code);

    List<String> getProcStateNames(Proc proc);

    List<ProcState> getProcStates(Proc proc);

    List<ProcState> loadProcStatesInclusively(Proc proc, List<String> stateNames);

    List<ProcState> loadProcStatesExclusively(Proc proc, List<String> stateNames);

    /**
     * procRoleCode may be null, so the process can be looked up by its code alone.
     */
    Proc loadProcByCode(String pocCode, @Nullable String procRoleCode);

    boolean isSingleUserProcRole(@Nullable ProcRole procRole);

    boolean isMultiUserProcRole(@Nullable ProcRole procRole);

    /**
     * The result may be null, so callers of either getActiveProcess overload must check it;
     * isActiveProcessExists answers only whether such a process exists.
     */
    @Nullable
    Proc getActiveProcess(Card card);

    @Nullable
    Proc getActiveProcess(Card card, String procCode);

    boolean isActiveProcessExists(Card card);
}
