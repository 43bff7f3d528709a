/*
 * Builds an HTML change-log message that lists, for a task assignment, how its card roles were
 * created, deleted or changed and which user was involved. getChangesMessage asks
 * ReassignmentService for a map of card roles to entity-log items. It skips null roles and codes
 * in EXCLUDED_CARD_ROLES, and joins one line per role with "<br/>". Each line comes from
 * getCardRoleChangeMessage, which finds the log item's "user" attribute, picks a message key by
 * log type and loads that user through DataSupplier to get a display name.
 */
package com.telsaria.thesis.web.ui.common.cardroles;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.security.entity.EntityLogAttr;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.thesis.core.app.ReassignmentService;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.web.ui.task.CardChangesLogWindow;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CardRolesChangesLogWindow extends CardChangesLogWindow {

    @Inject
    protected ReassignmentService reassignmentService;

    @Inject
    protected DataSupplier dataSupplier;

    protected static final String USER_ATTR = "user";

    public static final String SCREEN_ID = "CardRolesChangesLogWindow";

    /**
     * Empty as declared, so no role is filtered out unless codes are added; entries are compared
     * with CardRole.getCode().
     */
    protected static final List<String> EXCLUDED_CARD_ROLES = Lists.newArrayList();

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Runs after super.init so this width replaces whatever the parent dialog set.
        getDialogOptions().setWidth(650);
    }

    @Override
    protected String getChangesMessage(Assignment assignment) {
        Map<CardRole, EntityLogItem> cardRolesChangeLog = reassignmentService.getCardRolesChangeLog(assignment);
        StringBuilder messageSb = new StringBuilder();

        // Lines follow the iteration order of the service's map. Every kept entry gets a trailing
        // "<br/>", even when its message is empty, so an entry without a user attribute still
        // produces a blank line.
        for (Map.Entry<CardRole, EntityLogItem> entry : cardRolesChangeLog.entrySet()) {
            CardRole cr = entry.getKey();
            if (cr != null && !EXCLUDED_CARD_ROLES.contains(cr.getCode())) {
                messageSb.append(getCardRoleChangeMessage(cr, entry.getValue()));
                messageSb.append("<br/>");
            }
        }

        return messageSb.toString();
    }

    /**
     * Returns "" when the log item has no "user" attribute, so only entries that record a user
     * produce text.
     */
    protected String getCardRoleChangeMessage(CardRole cr, EntityLogItem logItem) {
        EntityLogAttr userAttr = getUserEntityLogAttr(logItem);
        if (userAttr == null) {
            return "";
        }

        String msg = "";
        // Any other log type leaves msg empty, and formatMessage then receives an empty key.
        switch (logItem.getType()) {
            case CREATE:
                msg = "CardRole.createdMsg";
                break;
            case DELETE:
                msg = "CardRole.deletedMsg";
                break;
            case MODIFY:
                msg = "CardRole.changedMsg";
                break;
        }

        String roleName = cr.getProcRole().getName();
        // For create and delete the role name is lower-cased at its first letter, e.g. "Executor"
        // becomes "executor"; MODIFY keeps the name unchanged.
        if (logItem.getType() != EntityLogItem.Type.MODIFY) {
            roleName = StringUtils.uncapitalize(roleName);
        }

        return formatMessage(msg, roleName, getUserName(userAttr));
    }

    /**
     * Null when the attribute list is null or empty or none is named "user"; tryFind returns the
     * first match and skips null entries.
     */
    protected EntityLogAttr getUserEntityLogAttr(EntityLogItem logItem) {
        if (CollectionUtils.isEmpty(logItem.getAttributes())) {
            return null;
        }

        return Iterables.tryFind(logItem.getAttributes(), new Predicate<EntityLogAttr>() {
            @Override
            public boolean apply(EntityLogAttr input) {
                return input != null && USER_ATTR.equals(input.getName());
            }
        }).orNull();
    }

    /**
     * valueId holds the user id as a string; it is parsed to a UUID and loaded with the
     * "withEmployees" view, and "" comes back when there is no id or no user is found.
     */
    protected String getUserName(EntityLogAttr userAttr) {
        if (userAttr.getValueId() == null) {
            return "";
        }

        LoadContext<TsUser> loadContext = new LoadContext<TsUser>(TsUser.class).setId(UuidProvider.fromString(userAttr.getValueId()))
                .setView("withEmployees");
        TsUser user = dataSupplier.load(loadContext);
        return user == null ?"":user.getInstanceName();
    }

}
