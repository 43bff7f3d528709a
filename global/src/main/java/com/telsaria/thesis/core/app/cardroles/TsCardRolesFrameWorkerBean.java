/*
 * Overrides card-role sort ordering for processes whose key is EndorsementFull and defers to the
 * parent bean for every other process. Parallel roles are given one shared sort order across the
 * whole collection, while a sequential role is placed after both the highest order of its proc
 * role and the parallel group's order.
 */
package com.telsaria.thesis.core.app.cardroles;

import com.telsaria.workflow.core.app.cardroles.CardRolesFrameWorkerBean;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.OrderFillingType;
import com.telsaria.workflow.core.entity.Proc;

import java.util.Collection;
import java.util.List;

public class TsCardRolesFrameWorkerBean extends CardRolesFrameWorkerBean {

    @Override
    public void assignNextSortOrder(CardRole nextCardRole, Collection<CardRole> allCardRoles) {
        if (!isEndorsementFullProcess(nextCardRole.getProcRole().getProc())) {
            super.assignNextSortOrder(nextCardRole, allCardRoles);
        } else {
            // A role that already has an order keeps it.
            if (nextCardRole.getSortOrder() != null)
                return;

            List<CardRole> cardRolesWithProcRole= getAllCardRolesWithProcRole(nextCardRole.getProcRole(), allCardRoles);

            // The first card role for a proc role takes the proc role's own sort order.
            if ( cardRolesWithProcRole.size() == 0){
                nextCardRole.setSortOrder(nextCardRole.getProcRole().getSortOrder());
            }else if(nextCardRole.getProcRole().getMultiUser()){
                int max = getMaxSortOrderInCardRoles(cardRolesWithProcRole);
                if (nextCardRole.getProcRole().getOrderFillingType() == OrderFillingType.PARALLEL) {
                    nextCardRole.setSortOrder(max);
                    // Every parallel role in the collection is moved to this same order, so they
                    // form one group.
                    changeSortOrderByAllParallelCardRoles(max, allCardRoles);
                }
                if (nextCardRole.getProcRole().getOrderFillingType() == OrderFillingType.SEQUENTIAL) {
                    int parallelGroupNumb = getParallelGroupNumberCardRoles(allCardRoles);
                    // Example: with the parallel group at 3 and max 2, the order is 4; with max 5,
                    // it is 6.
                    if (parallelGroupNumb >= max){
                        nextCardRole.setSortOrder(parallelGroupNumb+1);
                    } else {
                        nextCardRole.setSortOrder(max+1);
                    }
                }
            }

        }
    }

    public boolean isEndorsementFullProcess(Proc proc) {
        return proc != null && "EndorsementFull".equals(proc.getJbpmProcessKey());
    }

    protected void changeSortOrderByAllParallelCardRoles(int sortOrder, Collection<CardRole> cardRoles) {
        for (CardRole cardRole: cardRoles) {
            if (cardRole.getProcRole().getOrderFillingType() == OrderFillingType.PARALLEL)
                cardRole.setSortOrder(sortOrder);
        }
    }

    protected int getParallelGroupNumberCardRoles(Collection<CardRole> cardRoles) {
        for (CardRole cardRole: cardRoles) {
            // Takes the first parallel role's order as the group's order; returns 0 when the
            // collection has no parallel role.
            if (cardRole.getProcRole().getOrderFillingType() == OrderFillingType.PARALLEL)
                return cardRole.getSortOrder();
        }
        return 0;
    }

}
