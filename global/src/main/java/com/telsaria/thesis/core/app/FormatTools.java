package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.security.entity.User;

import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface FormatTools {
    String NAME = "thesis_FormatTools";

    /**
     * Russian locales use first and middle name; other locales use first name only. See
     * FormatToolsImpl.
     */
    String formatAppeal(User user, Locale locale);

    String formatOfficial(User user, Locale locale);

    /**
     * <pre>{@code samples.
     * empty substituted user: Иванов Иван
     * substituted user: Петров Пётр (исполняет обязанности пользователя Сидоров Сидор Сидорович)
     * </pre>}
     */
    String formatSubstitution(@Nonnull User user, @Nullable User substitutedUser, @Nonnull Locale locale);

    /**
     * @param useSubstitution if {@code userSession.getSubstitutedUser() == null}, then this param is ignored
     */
    String formatCurrentUser(@Nullable Locale locale, boolean useSubstitution);
    /**
     * Returns an HTML mailto link when the user has an email, else the plain official name.
     */
    String formatMailTo(User user, Locale locale);
    String formatDate(Date date, Locale locale);
    String formatDateTime(Date date, Locale locale);

    String formatForScreenHistory(@Nonnull Entity entity);

    /**
     * Current time from the application time source, formatted as date-time.
     */
    String formatCurrentTs(Locale locale);

}
