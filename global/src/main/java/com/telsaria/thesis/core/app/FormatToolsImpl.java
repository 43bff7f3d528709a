/*
 * Spring component that turns users, dates and entities into display strings for a locale. User
 * names fall back to the login when the needed name parts are blank, and formatMailTo wraps the
 * official name in an HTML mailto link. Date patterns come from Datatypes. The injected
 * UserSessionSource supplies the current user, substitution and locale, while Messages supplies
 * entity captions for screen history.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserFormatTools;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.HasCustomScreenHistoryCaption;
import com.telsaria.thesis.core.entity.Templatable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

import static com.telsaria.bali.util.Preconditions.checkNotNullArgument;

/**
 * Registered under FormatTools.NAME, so it is found by the same name the interface declares.
 */
@Component(FormatTools.NAME)
public class FormatToolsImpl implements FormatTools {

    @Inject
    protected TimeSource timeSource;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Messages messages;
    @Inject
    protected UserFormatTools userFormatTools;

    @Override
    public String formatAppeal(User user, Locale locale) {
        String firstName = user.getFirstName();
        String middleName = user.getMiddleName();
        // Russian locales need both first and middle name: first A and middle B give A B. If
        // either is blank the full name is used, then the login.
        if ("ru".equalsIgnoreCase(locale.getLanguage())) {
            if (StringUtils.isBlank(firstName) || StringUtils.isBlank(middleName)) {
                return StringUtils.defaultIfBlank(user.getName(), user.getLogin());
            }
            return firstName + " " + middleName;
        } else {
            // Other languages use only the first name, falling back to the login when it is blank.
            return StringUtils.defaultIfBlank(firstName, user.getLogin());
        }
    }

    @Override
    public String formatOfficial(User user, Locale locale) {
        return StringUtils.defaultIfBlank(user.getName(), user.getLogin());
    }

    @Override
    public String formatSubstitution(@Nonnull User user, @Nullable User substitutedUser, @Nonnull Locale locale) {
        // The locale is only checked for null; the result comes from UserFormatTools and does not
        // depend on it.
        checkNotNullArgument(locale);
        return userFormatTools.formatSubstitution(user, substitutedUser);
    }

    @Override
    public String formatCurrentUser(@Nullable Locale locale, boolean useSubstitution) {
        UserSession userSession = userSessionSource.getUserSession();
        if (locale == null) {
            locale = userSession.getLocale();
        }
        // With substitution on, the real session user is named alongside the substituted one;
        // otherwise getCurrentOrSubstitutedUser is formatted alone.
        User currentUser = useSubstitution ? userSession.getUser() : userSession.getCurrentOrSubstitutedUser();
        User subUser = userSession.getSubstitutedUser();

        return (useSubstitution && subUser != null)
                ? formatSubstitution(currentUser, subUser, locale)
                : formatOfficial(currentUser, locale);
    }

    @Override
    public String formatMailTo(User user, Locale locale) {
        String email = user.getEmail();
        String name = formatOfficial(user, locale);
        if (StringUtils.isNotBlank(email)) {
            // The markup characters of email and name are escaped before they go into the HTML.
            return String.format("<a href=\"mailto:%s\">%s</a>",
                    HtmlUtils.htmlEscape(email, "UTF-8"), HtmlUtils.htmlEscape(name, "UTF-8"));
        } else {
            // Without an email the plain name is returned, neither escaped nor linked.
            return name;
        }
    }

    @Override
    public String formatDate(Date date, Locale locale) {
        // A null date yields an empty string. A new SimpleDateFormat is made per call because that
        // class keeps mutable state and cannot be shared across threads.
        if (date == null)
            return "";
        String dateFormat = Datatypes.getFormatStrings(locale).getDateFormat();
        return new SimpleDateFormat(dateFormat).format(date);
    }

    @Override
    public String formatDateTime(Date date, Locale locale) {
        if (date == null)
            return "";
        String dateFormat = Datatypes.getFormatStrings(locale).getDateTimeFormat();
        return new SimpleDateFormat(dateFormat).format(date);
    }

    @Override
    public String formatCurrentTs(Locale locale) {
        // Takes the current time from TimeSource, so the timestamp follows the clock that bean
        // provides.
        return formatDateTime(timeSource.currentTimestamp(), locale);
    }

    @SuppressWarnings("unchecked")
    @Override
    public String formatForScreenHistory(@Nonnull Entity entity) {
        checkNotNullArgument(entity);
        // A non-blank custom caption wins outright. Otherwise the caption is built as first
        // (second): instance name Contract 7 with entity caption Document gives Contract 7
        // (Document).
        if (hasCustomHistoryCaption(entity)) {
            return ((HasCustomScreenHistoryCaption) entity).getCustomScreenHistoryCaption();
        } else {
            String first, second;
            // Template instances show the template name and a prefix taken in the session locale,
            // instead of the instance name.
            if (entity instanceof Templatable && ((Templatable) entity).isTemplateInstance()) {
                Templatable templatable = (Templatable) entity;
                first = templatable.getTemplateName();
                second = templatable.getTemplatePrefix(userSessionSource.getLocale());
            } else {
                first = entity.getInstanceName();
                second = messages.getTools().getEntityCaption(entity.getMetaClass());
            }
            return String.format("%s (%s)", first, second);
        }
    }

    /**
     * Checks both the interface and a non-blank caption, so an entity with a blank custom caption
     * falls back to the generic form.
     */
    private boolean hasCustomHistoryCaption(Entity<?> entity) {
        return entity instanceof HasCustomScreenHistoryCaption &&
                StringUtils.isNotBlank(((HasCustomScreenHistoryCaption) entity).getCustomScreenHistoryCaption());
    }
}
