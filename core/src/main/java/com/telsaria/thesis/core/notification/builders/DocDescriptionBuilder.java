/*
 * Describes document cards. The link text is the document number, or the instance name when the
 * number is empty, and it is followed by the theme and localized state. The link caption and the
 * trailing text are HTML-escaped. The property rows are organization, department, theme and
 * comment, in that order. getNumber supplies the escaped number to the inherited caption.
 */
package com.telsaria.thesis.core.notification.builders;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.LocaleProvider;
import com.telsaria.thesis.core.entity.Doc;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builder class that build
 * HTML description of {@link com.telsaria.thesis.core.entity.Doc} instance
 *
 */
public class DocDescriptionBuilder<T extends Doc> extends DefaultDescriptionBuilder<T> {
    @Override
    public String build(T card, User u) {
        String link = "<a href=\"" + makeLink(card, u) + "\">" + StringEscapeUtils.escapeHtml(getLinkCaption(card)) + "</a>";
        // A blank theme becomes empty, so the tail then reads only ' (state).' after the dash.
        String theme = StringUtils.isNotBlank(card.getTheme()) ? card.getTheme() : "";

        return link + " - " + StringEscapeUtils.escapeHtml(theme + " (" + card.getLocState(LocaleProvider.get(getLang(u))) + ").");
    }

    @Override
    public Map<String, String> buildDescriptionPropertiesCollection(T card) {
        // A new map is created and the parent's is not used, so the generic description row does
        // not appear for documents.
        Map<String, String> properties = new LinkedHashMap<>();

        properties.put(getLocalizedPropertyName(card, "organization"),
                card.getOrganization() != null ? card.getOrganization().getName() : "");
        properties.put(getLocalizedPropertyName(card, "department"),
                card.getDepartment() != null ? card.getDepartment().getName() : "");
        properties.put(getLocalizedPropertyName(card, "theme"),
                StringUtils.defaultIfEmpty(card.getTheme(), ""));
        properties.put(getLocalizedPropertyName(card, "comment"),
                StringUtils.defaultIfEmpty(card.getComment(), ""));

        return properties;
    }

    @Override
    protected String getNumber(T card) {
        // Escaped because the caption is placed into HTML.
        return StringEscapeUtils.escapeHtml(card.getNumber());
    }


    // template method, can be overridden by subclasses
    protected String getLinkCaption(T card) {
        // Example: a document with an empty or null number is linked by its instance name. A
        // document numbered '7' is linked as '7'.
        return StringUtils.defaultIfEmpty(card.getNumber(), card.getInstanceName());
    }

}
