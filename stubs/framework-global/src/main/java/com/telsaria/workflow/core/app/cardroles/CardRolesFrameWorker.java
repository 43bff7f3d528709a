/* Stand-in for the framework (workflow): the card roles worker's interface, written from the project's callers. */
package com.telsaria.workflow.core.app.cardroles;

import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collection;

/** Sort orders of card roles; implemented by {@link CardRolesFrameWorkerBean}. */
public interface CardRolesFrameWorker {

    String NAME = CardRolesFrameWorkerBean.NAME;

    void assignNextSortOrder(CardRole nextCardRole, Collection<CardRole> allCardRoles);
}
