/*
 * Builds the locale data that Vaadin sends to the client for its calendars. It starts from the
 * standard values for the locale. For locales whose language tag is listed in the Thesis
 * configuration, it then overrides the day names, month names and first day of week with values
 * read through the localization tools bean.
 */
package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.web.ui.tools.LocalizationTools;
import com.vaadin.server.LocaleService;
import com.vaadin.shared.ui.ui.UIState;
import com.vaadin.ui.UI;

import java.util.Locale;

public class ThesisLocaleService extends LocaleService {
    public ThesisLocaleService(UI ui, UIState.LocaleServiceState state) {
        super(ui, state);
    }

    @Override
    protected UIState.LocaleData createLocaleData(Locale locale) {
        UIState.LocaleData localeData = super.createLocaleData(locale);

        Configuration configuration = AppBeans.get(Configuration.class);
        ThesisConfig thesisConfig = configuration.getConfig(ThesisConfig.class);

        // The match is on the exact language tag string, so a listed "ru" does not match a locale
        // whose tag is "ru-RU"; unlisted locales keep the standard data unchanged.
        if (thesisConfig.getCalendarSpecialLocales().contains(locale.toLanguageTag())) {
            fillLocaleDataFromProperties(localeData, locale);
        }

        return localeData;
    }

    private void fillLocaleDataFromProperties(UIState.LocaleData localeData, Locale locale) {
        LocalizationTools helper = AppBeans.get("thesis_LocalizationTools");

        // Each field is replaced only when its property lookup returns non-null, so a missing key
        // keeps the value computed by the superclass.
        String[] dayNames = helper.getStringArrayProperty("localization.dayNames", locale);
        if (dayNames != null) {
            localeData.dayNames = dayNames;
        }

        String[] shortDayNames = helper.getStringArrayProperty("localization.shortDayNames", locale);
        if (shortDayNames != null) {
            localeData.shortDayNames = shortDayNames;
        }

        String[] monthNames = helper.getStringArrayProperty("localization.monthNames", locale);
        if (monthNames != null) {
            localeData.monthNames = monthNames;
        }

        String[] shortMonthNames = helper.getStringArrayProperty("localization.shortMonthNames", locale);
        if (shortMonthNames != null) {
            localeData.shortMonthNames = shortMonthNames;
        }

        // The null check also guards the unboxing into the int field, which would throw on a
        // missing property.
        Integer firstDayOfWeek = helper.getIntegerProperty("localization.firstDayOfWeek", locale);
        if (firstDayOfWeek != null) {
            localeData.firstDayOfWeek = firstDayOfWeek;
        }
    }
}
