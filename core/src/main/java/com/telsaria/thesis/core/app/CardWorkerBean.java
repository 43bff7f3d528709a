/*
 * Answers questions about a card's open assignments, meaning those whose finished field is null,
 * ordered newest first by creation time. getActiveAssignments runs the only query, and the other
 * methods build on its list: its first element, the ids in the same order, or a string of the
 * distinct assignees.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The open (unfinished) assignments of a card, newest first, and their actors.
 */
@Component(CardWorker.NAME)
public class CardWorkerBean implements CardWorker {

    @Inject
    protected Persistence persistence;

    @Override
    public Assignment findActiveAssignment(Card card) {
        List<Assignment> assignments = getActiveAssignments(card);
        // The newest open assignment, or null when the card has none.
        return assignments.isEmpty() ? null : assignments.get(0);
    }

    @Override
    public List<UUID> getActiveAssignmentsIds(Card card) {
        List<UUID> ids = new ArrayList<>();
        for (Assignment assignment : getActiveAssignments(card))
            ids.add(assignment.getId());
        return ids;
    }

    @Override
    public List<Assignment> getActiveAssignments(Card card) {
        return persistence.getTransaction().execute(em -> {
            // The open assignments come back newest first; an empty list means none are open.
            return em.createQuery(
                    "select a from wf$Assignment a where a.card.id = :cardId and a.finished is null order by a.createTs desc",
                    Assignment.class)
                    .setParameter("cardId", card.getId())
                    .getResultList();
        });
    }

    /** The users of the open assignments: their names, or their logins in brackets, comma-separated. */
    @Override
    public String getCurrentActorsString(Card card) {
        return persistence.getTransaction().execute(em -> {
            // The LinkedHashSet drops repeated users while keeping the newest-first order, relying
            // on the equals of User.
            Set<User> users = new LinkedHashSet<>();
            for (Assignment assignment : getActiveAssignments(card)) {
                if (assignment.getUser() != null)
                    users.add(assignment.getUser());
            }
            List<String> names = new ArrayList<>();
            // A blank name falls back to the login in brackets. For example, a user named "Head of
            // sales" plus one with a blank name and login "clerk1" give "Head of sales, [clerk1]".
            for (User user : users)
                names.add(StringUtils.isNotBlank(user.getName()) ? user.getName() : "[" + user.getLogin() + "]");
            // With no open assignments, or none with a user, the result is an empty string.
            return StringUtils.join(names, ", ");
        });
    }
}
