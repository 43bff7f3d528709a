/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.activity;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.workflow.core.entity.Card;
import org.jbpm.api.Execution;

import java.util.List;

/** Helpers of process activities. */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /** The card whose process the execution belongs to (the card with that process instance id). */
    public static Card findCard(Execution execution) {
        String processInstanceId = execution.getProcessInstance().getId();
        Persistence persistence = AppBeans.get(Persistence.NAME);
        List<Card> cards = persistence.getEntityManager()
                .createQuery("select c from wf$Card c where c.jbpmProcessId = :id", Card.class)
                .setParameter("id", processInstanceId)
                .getResultList();
        if (cards.isEmpty())
            throw new IllegalStateException("No card of process instance " + processInstanceId);
        return cards.get(0);
    }
}
