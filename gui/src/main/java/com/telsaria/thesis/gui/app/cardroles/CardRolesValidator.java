/*
 * Detects one user holding the same role more than once, both within an in-memory collection and
 * against stored rows. validateCardRoles groups roles by a key built from code, user, sort order
 * and process id. It throws a single ValidationException whose message joins one localized line
 * for each group with more than one member. isValidUniqueRole instead asks the data service
 * whether a card role already exists with the same card, process role, user and sort order.
 */
package com.telsaria.thesis.gui.app.cardroles;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@ManagedBean(CardRolesValidator.NAME)
public class CardRolesValidator {
    public static final String NAME = "ts_CardRolesValidator";

    @Inject
    protected DataService dataService;

    @Inject
    protected Messages messages;

    /**
     * Validate duplicate roles for one user
     * @param cardRoles card roles collection
     * @throws ValidationException if duplicates found
     */
    public void validateCardRoles(Collection<CardRole> cardRoles) throws ValidationException {
        Map<String, List<CardRole>> cardRolesByRole = Maps.newHashMap();
        for (CardRole cardRole : cardRoles) {
            // Roles with no user are never grouped, so they can never be reported as duplicates.
            if (cardRole.getUser() == null)
                continue;

            // Roles share a group only when code, user, sort order and process id all match. Two
            // roles that differ only in sort order land in separate groups.
            String roleKey = getRoleKey(cardRole);
            if (!cardRolesByRole.containsKey(roleKey)) {
                cardRolesByRole.put(roleKey, Lists.<CardRole>newArrayList());
            }
            cardRolesByRole.get(roleKey).add(cardRole);
        }

        List<String> validationMessages = Lists.newArrayList();
        for (List<CardRole> value : cardRolesByRole.values()) {
            if (value.size() > 1) {
                // The user and the process role named in the message are taken from the first role
                // of the group.
                CardRole cardRole = value.get(0);
                ProcRole procRole = cardRole.getProcRole();
                User user = cardRole.getUser();

                // The user's login is shown when the name is blank.
                validationMessages.add(messages.formatMessage(
                        getClass(),
                        "duplicateRolesForSameUser",
                        StringUtils.defaultIfBlank(user.getName(), user.getLogin()),
                        procRole.getName()
                ));
            }
        }
        if (!validationMessages.isEmpty()) {
            // The result is one line per duplicated group, separated by newlines. Their order
            // follows HashMap iteration, so it is not fixed.
            throw new ValidationException(StringUtils.join(validationMessages, "\n"));
        }
    }

    /**
     * Returns true when no stored row matches. The user parameter is used for the query, not the
     * role's own user. The role's process role and card must both be non-null.
     */
    public boolean isValidUniqueRole(CardRole cardRole, User user) {
        String view = "_minimal";

        LoadContext<CardRole> ctx = new LoadContext<>(CardRole.class);
        ctx.setView(view);

        LoadContext.Query query = ctx.setQueryString(
                "select cr from wf$CardRole cr " +
                        "where cr.card.id = :cardId " +
                        "and cr.procRole.id = :procRoleId "+
                        "and cr.user.id = :userId "+
                        "and cr.sortOrder = :sortOrder");

        query.setParameter("procRoleId", cardRole.getProcRole().getId());
        query.setParameter("sortOrder", cardRole.getSortOrder());
        query.setParameter("cardId", cardRole.getCard().getId());
        query.setParameter("userId", user.getId());

        List<CardRole> loadedCardRoles = dataService.loadList(ctx);

        return loadedCardRoles.isEmpty();
    }

    /**
     * The role's process role and that process role's process must be non-null, or building the
     * key throws a NullPointerException.
     */
    protected String getRoleKey(CardRole cardRole) {
        return StringUtils.join(
                Lists.newArrayList(
                        cardRole.getCode(),
                        cardRole.getUser(),
                        cardRole.getSortOrder(),
                        cardRole.getProcRole().getProc().getId()), "_");
    }
}
