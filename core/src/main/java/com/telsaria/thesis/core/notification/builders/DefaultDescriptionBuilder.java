/*
 * Turns any card into notification text. build gives a one-line description with the localized
 * state and an HTML link to the card's edit screen. buildCaption gives the type name, number and
 * creation date. buildDescriptionPropertiesCollection gives ordered rows of label and value.
 * Labels and fixed words come from the Messages bean. Subclasses change the output by overriding
 * getNumber, build and the property collection.
 */
package com.telsaria.thesis.core.notification.builders;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.LocaleProvider;
import com.telsaria.thesis.core.app.UrlWorker;
import com.telsaria.thesis.core.entity.BelongOrganization;
import com.telsaria.thesis.core.entity.TsCard;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Builder class that build
 * HTML description of {@link com.telsaria.thesis.core.entity.TsCard} card instance
 *
 */
public class DefaultDescriptionBuilder<T extends TsCard> implements CardDescriptionBuilder<T> {
    /**
     * Day, month and four-digit year. buildCaption creates a new SimpleDateFormat on each call, so
     * no formatter instance is shared between calls.
     */
    protected static final String DATE_FORMAT = "dd.MM.yyyy";

    /**
     * Both beans are fetched from AppBeans when the builder is constructed, and every subclass
     * uses them.
     */
    protected Messages messages = AppBeans.get(Messages.NAME);
    protected Metadata metadata = AppBeans.get(Metadata.NAME);

    @Override
    public String build(T card, User u) {
        // The link text is the 'openCard' message, looked up against the runtime class. A subclass
        // instance therefore resolves it from its own class's messages.
        String link = "<a href=\"" + makeLink(card, u) + "\">" + messages.getMessage(this.getClass(), "openCard") + "</a>";
        // The state is localized for the recipient's language as returned by getLang, so users
        // with different languages get different state text.
        return card.getDescription() + " (" + card.getLocState(LocaleProvider.get(getLang(u))) + "). " + link;
    }

    protected String makeLink(TsCard card, User user) {
        GlobalConfig c = AppBeans.get(Configuration.class).getConfig(GlobalConfig.class);
        UrlWorker urlWorker = (UrlWorker) AppBeans.get("docflow_UrlWorker");
        String instanceName = card.getMetaClass().getName();
        // The edit screen is named as the metaclass name plus '.edit'. The card is passed as
        // 'name-id' in both item and params, and the recipient's id is passed as user. The
        // assembled URL and the base web-app URL both go to UrlWorker, and its result is what
        // build places in the href.
        String link = c.getWebAppUrl() + "$/open"
                + "?screen=" + instanceName + ".edit"
                + "&item=" + instanceName + "-" + card.getId()
                + "&user=" + user.getId()
                + "&params=item:" + instanceName + "-" + card.getId();
        return urlWorker.generateUrlByNumerator(c.getWebAppUrl(), link);
    }

    @Override
    public String buildCaption(T card) {
        String name = messages.getMessage(card.getClass(), card.getClass().getSimpleName());
        // Example: with getNumber returning '15', the result is the localized type name, ' №15 ',
        // the 'from' message and the formatted creation date. This base class returns an empty
        // number, so the '№' is followed directly by a space.
        return name + " №" + getNumber(card) + " " + messages.getMessage(this.getClass(), "from") +
                " " + new SimpleDateFormat(DATE_FORMAT).format(card.getCreateTs());
    }

    @Override
    public Map<String, String> buildDescriptionPropertiesCollection(T card) {
        // LinkedHashMap keeps insertion order, so the organization row, when present, comes before
        // the description row.
        Map<String, String> properties = new LinkedHashMap<>();

        if (card instanceof BelongOrganization) {
            // Only cards implementing BelongOrganization get an organization row. A null
            // organization still gives a row, with an empty value.
            properties.put(getLocalizedPropertyName(card, "organization"), ((BelongOrganization) card).getOrganization() != null ?
                    (((BelongOrganization) card).getOrganization()).getName() : "");
        }

        properties.put(getLocalizedPropertyName(card, "description"), StringUtils.defaultIfEmpty(card.getDescription(), ""));

        return properties;
    }

    // template method, overridden by subclasses to supply the card number
    protected String getNumber(T card) {
        return "";
    }

    protected String getLocalizedPropertyName(T card, String property) {
        // Prefers a message key built from the simple name of the class that declares the
        // property, so an inherited attribute uses its declaring class's label. Any null among the
        // metaclass, the property or the declaring class falls back to the default key.
        MetaClass metaClass = metadata.getClass(card.getClass());
        MetaProperty metaProperty = metaClass == null ? null : metaClass.getProperty(property);
        Class declaredClass = metaProperty == null ? null : metaProperty.getDeclaringClass();

        return declaredClass == null ? getDefaultLocalizedPropertyName(card, property)  // Use default template if declaredClass isn't set
                : messages.getMessage(card.getClass(), declaredClass.getSimpleName() + "." + property);
    }

    protected String getDefaultLocalizedPropertyName(T card, String property) {
        // The fallback key is the card's own simple class name, a dot and the property, for
        // example 'Contract.theme' for a Contract card.
        return messages.getMessage(card.getClass(), card.getClass().getSimpleName() + "." + property);
    }

    protected String getLang(User user) {
        // When the user has no language set, the language of the current user session's locale is
        // used instead.
        return user.getLanguage() != null ?
                user.getLanguage() : AppBeans.get(UserSessionSource.class).getUserSession().getLocale().getLanguage();
    }
}
