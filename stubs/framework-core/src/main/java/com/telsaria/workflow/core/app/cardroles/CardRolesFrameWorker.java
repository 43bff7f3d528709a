/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.cardroles;

import com.telsaria.workflow.core.entity.CardRole;
import org.springframework.stereotype.Component;

import java.util.Collection;
import java.util.Objects;

/** Card roles of a card: the order of the participants of one role. */
@Component(CardRolesFrameWorker.NAME)
public class CardRolesFrameWorker {

    public static final String NAME = "workflow_CardRolesFrameWorker";

    /**
     * Gives the role the next sort order among the card's roles of the same code where it has none or one
     * another role of that code already has.
     */
    public void assignNextSortOrder(CardRole cardRole, Collection<CardRole> roles) {
        int max = 0;
        boolean taken = false;
        if (roles != null) {
            for (CardRole role : roles) {
                if (role == cardRole || !Objects.equals(role.getCode(), cardRole.getCode()) || role.getSortOrder() == null)
                    continue;
                max = Math.max(max, role.getSortOrder());
                if (role.getSortOrder().equals(cardRole.getSortOrder()))
                    taken = true;
            }
        }
        if (cardRole.getSortOrder() == null || taken)
            cardRole.setSortOrder(max + 1);
    }
}
