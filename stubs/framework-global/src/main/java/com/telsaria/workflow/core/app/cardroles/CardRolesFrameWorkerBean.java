/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.cardroles;

import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.OrderFillingType;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.*;

/**
 * Sort orders of card roles: the order in which the users of a process act. Roles of a multi-user
 * process role act together (parallel) or one after another (sequential).
 */
public class CardRolesFrameWorkerBean implements CardRolesFrameWorker {

    public static final String NAME = "workflow_CardRolesFrameWorker";

    /**
     * Gives a new card role its order, unless it has one: the first role of a process role takes
     * the process role's order; a further one of a multi-user process role takes the highest order
     * of its fellows (parallel) or the next one (sequential).
     */
    public void assignNextSortOrder(CardRole nextCardRole, Collection<CardRole> allCardRoles) {
        if (nextCardRole.getSortOrder() != null) {
            return;
        }
        ProcRole procRole = nextCardRole.getProcRole();
        List<CardRole> fellows = getAllCardRolesWithProcRole(procRole, allCardRoles);
        fellows.remove(nextCardRole);
        if (fellows.isEmpty() || procRole == null || !Boolean.TRUE.equals(procRole.getMultiUser())) {
            nextCardRole.setSortOrder(procRole == null || procRole.getSortOrder() == null ? 1 : procRole.getSortOrder());
            return;
        }
        int max = getMaxSortOrderInCardRoles(fellows);
        nextCardRole.setSortOrder(procRole.getOrderFillingType() == OrderFillingType.SEQUENTIAL ? max + 1 : max);
    }

    /**
     * Renumbers the orders of the roles of each multi-user process role 1, 2, 3... keeping their
     * relative order, where the process allows combined stages.
     */
    public void normalizeSortOrders(Proc currentProcess, boolean combinedStagesEnabled, Collection<ProcRole> procRoles,
                                    Collection<CardRole> cardRoles) {
        if (currentProcess == null || (!Boolean.TRUE.equals(currentProcess.getCombinedStagesEnabled()) && !combinedStagesEnabled)) {
            return;
        }
        for (ProcRole procRole : procRoles) {
            if (procRole == null || !Boolean.TRUE.equals(procRole.getMultiUser())) {
                continue;
            }
            TreeMap<Integer, List<CardRole>> byOrder = new TreeMap<>();
            for (CardRole cardRole : getAllCardRolesWithProcRole(procRole, cardRoles)) {
                int order = cardRole.getSortOrder() == null ? 0 : cardRole.getSortOrder();
                byOrder.computeIfAbsent(order, k -> new ArrayList<>()).add(cardRole);
            }
            int sortOrder = 1;
            for (List<CardRole> group : byOrder.values()) {
                for (CardRole cardRole : group) {
                    cardRole.setSortOrder(sortOrder);
                }
                sortOrder++;
            }
        }
    }

    /** The card roles of the process role (by code and process), in their order. */
    public List<CardRole> getAllCardRolesWithProcRole(ProcRole procRole, Collection<CardRole> cardRoles) {
        List<CardRole> result = new ArrayList<>();
        if (procRole == null || cardRoles == null) {
            return result;
        }
        for (CardRole cardRole : cardRoles) {
            ProcRole pr = cardRole.getProcRole();
            if (pr != null && (pr.equals(procRole) || Objects.equals(pr.getCode(), procRole.getCode())
                    && Objects.equals(pr.getProc(), procRole.getProc()))) {
                result.add(cardRole);
            }
        }
        result.sort(Comparator.comparing(cr -> cr.getSortOrder() == null ? Integer.MAX_VALUE : cr.getSortOrder()));
        return result;
    }

    /** The highest order among the card roles (0 if none has one). */
    public int getMaxSortOrderInCardRoles(List<CardRole> cardRoles) {
        int max = 0;
        for (CardRole cardRole : cardRoles) {
            if (cardRole.getSortOrder() != null && cardRole.getSortOrder() > max) {
                max = cardRole.getSortOrder();
            }
        }
        return max;
    }
}
