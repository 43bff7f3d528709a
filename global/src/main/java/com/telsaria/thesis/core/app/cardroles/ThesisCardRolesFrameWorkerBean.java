/*
 * Renumbers the sort orders of card roles for multi-user process roles, but only when combined
 * stages are on for the process or requested by the caller. Card roles are grouped by their
 * current sort order and the groups get consecutive numbers from 1, while card roles appointed via
 * the appointment service keep their order. The appointed ids are fetched for the card of the
 * first card role, so all card roles are expected to belong to one card.
 */
package com.telsaria.thesis.core.app.cardroles;

import com.telsaria.thesis.core.app.appointment.AppointmentService;
import com.telsaria.workflow.core.app.cardroles.CardRolesFrameWorkerBean;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class ThesisCardRolesFrameWorkerBean extends CardRolesFrameWorkerBean {

    @Inject
    protected AppointmentService appointmentService;

    @Override
    public void normalizeSortOrders(Proc currentProcess, boolean combinedStagesEnabled, Collection<ProcRole> procRoles, Collection<CardRole> cardRoles) { //NOSONAR
        if (currentProcess == null || (!currentProcess.getCombinedStagesEnabled() && !combinedStagesEnabled)) {
            return;
        }

        List<UUID> appointedCardRoleIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(cardRoles)) {
            appointedCardRoleIds = appointmentService.getAppointedCardRoles(cardRoles.iterator().next().getCard().getId());
        }

        for (ProcRole pr : procRoles) {
            if (pr == null || !pr.getMultiUser()) {
                continue;
            }

            List<CardRole> cardRolesWithProcRole = getAllCardRolesWithProcRole(pr, cardRoles);
            int sortOrder = 1;
            Map<Integer, List<CardRole>> cardRolesBySortOrder = new HashMap<>();
            for (CardRole cr : cardRolesWithProcRole) {
                List<CardRole> cardRolesList = cardRolesBySortOrder.computeIfAbsent(cr.getSortOrder(), k -> new ArrayList<>());
                cardRolesList.add(cr);
            }

            for (Map.Entry<Integer, List<CardRole>> entry : cardRolesBySortOrder.entrySet()) {
                boolean isSortOrderChanged = false; // true once a card role of this group took the current sort order
                int blockedSortOrder = 0;
                // appointed card roles keep their sort order
                for (CardRole cardRole : entry.getValue()) {
                    if (isSortOrderEditableByAppointment(cardRole, appointedCardRoleIds)) {
                        cardRole.setSortOrder(sortOrder);
                        isSortOrderChanged = true;
                    } else {
                        blockedSortOrder = cardRole.getSortOrder();
                    }
                }
                // The counter advances when the group took the number, or when no appointed role
                // in it holds a higher order; e.g. a group whose only role is appointed at order 3
                // while the counter is 2 leaves the counter at 2, so the next group takes 2.
                if (isSortOrderChanged || sortOrder >= blockedSortOrder) {
                    sortOrder++;
                }
            }
        }
    }

    protected boolean isSortOrderEditableByAppointment(CardRole cardRole, List<UUID> appointedCardRoleIds) {
        // A null id list makes every card role editable.
        return appointedCardRoleIds == null || !appointedCardRoleIds.contains(cardRole.getId());
    }
}
