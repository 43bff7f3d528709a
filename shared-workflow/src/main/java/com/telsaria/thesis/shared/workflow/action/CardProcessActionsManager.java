/*
 * Sets out the per-card rules that workflow screens ask about. These cover which actions to show,
 * the extra assignment info to merge in, and whether a process may be started, excluded by code,
 * cancelled or restarted. Implementations are picked per card type by the factory bean.
 */
package com.telsaria.thesis.shared.workflow.action;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.Collection;
import java.util.List;

public interface CardProcessActionsManager<T extends Card> {
    List<String> getVisibleActions(T card, Collection<AssignmentInfo> assignmentInfos);

    AssignmentInfo getAdditionalActionsAssignmentInfo(T card);

    boolean isStartProcessEnabled(T card);

    boolean isProcCodeExcluded(T card, String code);

    boolean isCancelProcessEnabled(T card);

    boolean isCancelProcessEnabled(T card, User user);

    boolean isRestartForbidden(T card, TsProc proc);
}
