/*
 * Stores captions for several languages as one JSON string and reads them back. A string counts as
 * multi-language only when it begins with the captionWithLanguageList key. Such strings are parsed
 * with Gson into MultiLanguageCaption, while any other text is handled as a plain caption.
 * Creation builds one CaptionWithLanguage per available locale and fills at most one of them. The
 * first available locale, read once in init, is the default language for lookup fallbacks and for
 * plain captions given without a language.
 */
package com.telsaria.thesis.core.app.multi_language;

import com.google.gson.Gson;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.entity.multi_language.CaptionWithLanguage;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageCaption;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.ManagedBean;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(MultiLanguageHelper.NAME)
public class MultiLanguageHelperImpl implements MultiLanguageHelper {

    protected Log log = LogFactory.getLog(getClass());

    @Inject
    protected Metadata metadata;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected DataManager dataManager;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected GlobalConfig globalConfig;

    /**
     * The pattern is anchored at the start, so leading whitespace or a different first key makes
     * JSON count as plain text.
     */
    protected Pattern pattern = Pattern.compile("^\\{\"captionWithLanguageList\":");
    private String defaultLanguage;

    /**
     * Runs after injection and needs at least one available locale, or next() throws
     * NoSuchElementException. The iteration order of the locale map decides which locale is the
     * default.
     */
    @PostConstruct
    protected void init() {
        // первая из доступных локалей считается локалью по умолчанию
        defaultLanguage = globalConfig.getAvailableLocales().values().iterator().next().getLanguage();
    }


    @Override
    public boolean isMultiLanguageFormat(String json) {
        // Null, empty and whitespace-only strings are never multi-language, so
        // convertToMultiLanguageCaption returns null for them.
        if (StringUtils.isBlank(json))
            return false;
        Matcher matcher = pattern.matcher(json);
        return matcher.find();
    }

    @Override
    public String getCaption(String json) {
        String language = getUserSessionLanguage();

        return getCaption(json, language);
    }

    @Override
    public String getCaption(String json, @Nullable String language) {
        String result = null;

        MultiLanguageCaption multiLanguageCaption = convertToMultiLanguageCaption(json);
        // Plain text is returned as it is, except that null or blank becomes an empty string.
        if (multiLanguageCaption == null)
            result = StringUtils.defaultIfBlank(json, "");
        else {
            // Fallback chain: the requested language, then the default language, then the first
            // segment of the combined format. For example, if only ru has text and "en" is asked
            // for, the first two lookups are blank and the third step is used.
            if (StringUtils.isNotBlank(language)) {
                result = multiLanguageCaption.format(language);
            }
            if (StringUtils.isBlank(result)) {
                result = multiLanguageCaption.format(getDefaultLanguage());
            }
            if (StringUtils.isBlank(result)) {
                // The length check is needed: if format() returns only separators, such as " / ",
                // split drops the trailing empty strings and returns an empty array.
                String[] captions = multiLanguageCaption.format().split(" / ");
                if (captions.length > 0) {
                    result = captions[0];
                }
            }
        }

        return result;
    }

    @Override
    public String getFormattedCaption(String json) {
        MultiLanguageCaption multiLanguageCaption = convertToMultiLanguageCaption(json);
        // Plain text passes through with blank turned into empty, and parsed captions are rendered
        // in the combined form.
        return multiLanguageCaption == null? StringUtils.defaultIfBlank(json, "") : multiLanguageCaption.format();
    }

    @Override
    public String convertToMultiLanguageFormat(String json, @Nullable String language) {

        // Strings that are already in the format are returned unchanged, so converting twice gives
        // the same string.
        if (isMultiLanguageFormat(json))
            return json;

        // Plain text becomes the caption of the given language, or of the default locale if the
        // language is blank.
        MultiLanguageCaption multiLanguageCaption = createMultiLanguageCaption(json, language);
        return multiLanguageCaption.toString();
    }

    @Override
    @Nullable
    public MultiLanguageCaption convertToMultiLanguageCaption(String json) {
        if (!isMultiLanguageFormat(json))
            return null;

        // The pattern checks only the prefix, so malformed JSON after it makes Gson throw
        // JsonSyntaxException.
        return new Gson().fromJson(json, MultiLanguageCaption.class);
    }

    @Override
    @Nonnull
    public MultiLanguageCaption createMultiLanguageCaption() {
        return createMultiLanguageCaption(null);
    }

    @Override
    @Nonnull
    public MultiLanguageCaption createMultiLanguageCaption(@Nullable String caption) {
        return createMultiLanguageCaption(caption, null);
    }

    @Nonnull
    protected MultiLanguageCaption createMultiLanguageCaption(@Nullable String caption, @Nullable String suggestedLanguage) {
        MultiLanguageCaption multiLanguageCaption = metadata.create(MultiLanguageCaption.class);

        List<CaptionWithLanguage> captionWithLanguageList = new ArrayList<>();
        boolean suggestedLanguageIsNull = StringUtils.isBlank(suggestedLanguage);
        boolean captionIsNotNull = StringUtils.isNotBlank(caption);
        boolean found = false;
        // Adds one entry per locale, in map order. For example, with locales ru and en and caption
        // "Report" for "en", ru stays empty and en gets "Report".
        for (java.util.Locale locale : globalConfig.getAvailableLocales().values()) {
            CaptionWithLanguage captionWithLanguage = metadata.create(CaptionWithLanguage.class);
            captionWithLanguage.setLanguage(locale.getLanguage());
            // found is carried through the loop so that, when a language is given, only the first
            // matching locale receives the caption.
            if (captionIsNotNull)
                found = fillMultiLanguageCaption(captionWithLanguage, locale, caption, suggestedLanguage, found, suggestedLanguageIsNull);
            captionWithLanguageList.add(captionWithLanguage);
        }

        multiLanguageCaption.setCaptionWithLanguageList(captionWithLanguageList);

        return multiLanguageCaption;
    }

    protected boolean fillMultiLanguageCaption(CaptionWithLanguage captionWithLanguage,
                                               java.util.Locale locale,
                                               @Nullable String caption,
                                               @Nullable String suggestedLanguage,
                                               boolean found,
                                               boolean suggestedLanguageIsNull) {
        //язык не указан: заголовок задается для локали по умолчанию
        if (suggestedLanguageIsNull) {
            // With no language given, only the default (first) locale gets the caption.
            if (isDefaultLocale(locale) && StringUtils.isNotBlank(caption))
                captionWithLanguage.setCaption(caption);
        }
        else {
            //язык указан: заголовок задается для первого совпавшего языка
            if (!found && captionWithLanguage.isEqualLanguage(suggestedLanguage)) {
                // If no locale matches the suggested language, the caption is dropped and every
                // entry stays empty.
                captionWithLanguage.setCaption(caption);
                return true;
            }
        }
        return found;
    }

    private boolean isDefaultLocale(java.util.Locale locale) {
        // Compares the whole Locale, so en_US and en_GB differ even though both have the language
        // en.
        return globalConfig.getAvailableLocales().values().iterator().next().equals(locale);
    }

    @Override
    public MultiLanguageCaption addMissingLanguages(@Nonnull MultiLanguageCaption entity) {
        // One probe object is reused for every locale, and only its language changes before each
        // contains check.
        CaptionWithLanguage suggested = metadata.create(CaptionWithLanguage.class);

        for (java.util.Locale locale : globalConfig.getAvailableLocales().values()) {
            boolean found = false;
            suggested.setLanguage(locale.getLanguage());

            List<CaptionWithLanguage> captionWithLanguageList = entity.getCaptionWithLanguageList();
            if (captionWithLanguageList.contains(suggested)) {
                found = true;
            }

            if (!found) {
                // Missing languages are appended with no caption, and existing entries keep their
                // order. The list is changed in place and the same entity is returned.
                CaptionWithLanguage newCaptionWithLanguage = metadata.create(CaptionWithLanguage.class);
                newCaptionWithLanguage.setLanguage(locale.getLanguage());
                entity.getCaptionWithLanguageList().add(newCaptionWithLanguage);
            }
        }
        return entity;
    }

    @Override
    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    protected String getUserSessionLanguage() {
        // Returns only the language code of the session locale, for example "en" for en_US.
        java.util.Locale locale = userSessionSource.getLocale();
        return locale.getLanguage();
    }
}
