/*
 * Describes task cards. The link shows the HTML-escaped task number and is followed by the task
 * name and localized state, escaped as one string. The property rows are organization, task name
 * and full description. The same escaped number also feeds the inherited caption.
 */
package com.telsaria.thesis.core.notification.builders;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.LocaleProvider;
import com.telsaria.thesis.core.entity.Task;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builder class that build
 * HTML description of {@link com.telsaria.thesis.core.entity.Task} instance
 *
 */
public class TaskDescriptionBuilder extends DefaultDescriptionBuilder<Task> {
    @Override
    public String build(Task card, User u) {
        String link = "<a href=\"" + makeLink(card, u) + "\">" + StringEscapeUtils.escapeHtml(card.getNum()) + "</a>";
        return link + " - " + StringEscapeUtils.escapeHtml(card.getTaskName() + " (" + card.getLocState(LocaleProvider.get(getLang(u))) + ").");
    }

    @Override
    public Map<String, String> buildDescriptionPropertiesCollection(Task card) {
        // A new map is built instead of the parent's, so the generic description row is replaced
        // by the task's own rows.
        Map<String, String> properties = new LinkedHashMap<>();

        properties.put(getLocalizedPropertyName(card, "organization"),
                card.getOrganization() != null ? card.getOrganization().getName() : "");
        // Unlike the other rows, the task name is stored as it is, with no empty-string default.
        properties.put(getLocalizedPropertyName(card, "taskName"), card.getTaskName());
        properties.put(getLocalizedPropertyName(card, "fullDescr"),
                StringUtils.defaultIfEmpty(card.getFullDescr(), ""));

        return properties;
    }

    @Override
    protected String getNumber(Task card) {
        // Escaped because buildCaption places the number into HTML.
        return StringEscapeUtils.escapeHtml(card.getNum());
    }

}
