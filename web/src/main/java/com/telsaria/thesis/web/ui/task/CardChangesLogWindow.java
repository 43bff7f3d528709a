/*
 * Shows the entity-log changes made to an assignment's card around the time the assignment was
 * created. init takes the assignment from the "item" parameter and appends the card description to
 * the caption. It then fills the label with one localized message per log item, joined by HTML
 * line breaks.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.CardChangesMessageService;
import com.telsaria.thesis.core.app.ThesisEntityLogService;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.time.DateUtils;

public class CardChangesLogWindow extends AbstractWindow {

    public static final String SCREEN_ID = "ts$CardChangesLogWindow";

    @Inject
    protected UserSession userSession;

    @Inject
    protected CardChangesMessageService cardChangesMessageService;

    @Inject
    protected Label changes;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // The "item" parameter is required; a missing value fails as soon as the caption is built.
        Assignment assignment = (Assignment) params.get("item");
        setCaption(getWindowCaption(assignment));
        changes.setValue(getChangesMessage(assignment));
    }

    protected String getWindowCaption(Assignment assignment) {
        return getCaption() + " " + assignment.getCard().getDescription();
    }

    protected String getChangesMessage(Assignment assignment) {
        StringBuilder message = new StringBuilder();
        List<EntityLogItem> log = getLog(assignment);
        for (EntityLogItem item : log) {
            message.append(getChangesMessage(item));
            message.append("<br/>");
        }
        if (message.length() > 0) {
            // Removes the trailing "<br/>", which is exactly five characters long, so messages are
            // separated but not followed by a break.
            message.delete(message.length()-5, message.length());
        }
        return message.toString();
    }

    protected List<EntityLogItem> getLog(Assignment assignment) {
        ThesisEntityLogService entityLogService = AppBeans.get("thesis_EntityLogService");
        Date ts = assignment.getCreateTs();
        // Loads only log items for the card made by the user who finished the assignment, within
        // seven seconds either side of its creation time; a creation at 10:00:00 covers 09:59:53
        // to 10:00:07.
        return entityLogService.loadItems((Entity) assignment.getCard(), assignment.getFinishedByUser(),
                DateUtils.addSeconds(ts, -7), DateUtils.addSeconds(ts, 7));
    }

    protected String getChangesMessage(EntityLogItem item) {
        return cardChangesMessageService.getEntityLogChangesMessage(item, userSession.getLocale());
    }
}
