/*
 * Stores a multi-language caption as raw JSON text and hands every lookup to
 * MultiLanguageProvider. Instances come from the static create factories, because the constructor
 * is package-private. createFromParameters builds the JSON from caption and locale pairs, and
 * create can first convert plain input through the provider. Equality and hashing use the JSON
 * text itself, while toString and compareTo use the caption resolved by the provider.
 */
package com.telsaria.thesis.core.entity.multi_language;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.thesis.core.app.multi_language.MultiLanguageProvider;

import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

@SystemLevel
@MetaClass(name = "thesis$MultiLanguageString")
public class MultiLanguageString extends BaseGenericIdEntity<UUID> implements Serializable, Comparable<MultiLanguageString>, CubaEnhanced {
    private static final long serialVersionUID = -7953400360630002689L;

    /**
     * A fresh UUID is assigned to every instance when it is built and can be replaced through
     * setId. The id does not take part in equals or hashCode.
     */
    private UUID id = UuidProvider.createUuid();

    @Override
    public void setId(UUID id) {
        this.id = id;
    }

    MultiLanguageString() {}

    public static MultiLanguageString create(String json) {
        return create(json, null, false);
    }

    public static MultiLanguageString create(String json, boolean convert) {
        return create(json, null, convert);
    }

    public static MultiLanguageString create(String json, @Nullable Locale locale) {
        return create(json, locale, false);
    }

    /**
     * Only when convert is Boolean.TRUE is the text passed through convertToMultiLanguageFormat,
     * with the locale's language code (for example "ru" for a ru_RU locale) or null. When convert
     * is null or false, the locale is ignored and the JSON is stored as given.
     */
    public static MultiLanguageString create(String json, @Nullable Locale locale, @Nullable Boolean convert) {
        MultiLanguageString multiLanguageString = new MultiLanguageString();
        if (BooleanUtils.isTrue(convert))
            json = MultiLanguageProvider.convertToMultiLanguageFormat(json, locale == null ? null : locale.getLanguage());
        multiLanguageString.setJson(json);
        return multiLanguageString;
    }

    public static MultiLanguageString createForDefaultLocale(String caption) {
        return MultiLanguageString.createFromParameters(caption, MultiLanguageProvider.getDefaultLanguage());
    }

    /**
     * Varargs alternate caption then locale, and the Assert rejects an odd count. For example,
     * createFromParameters("Hello", "en", "Hallo", "de") produces {"captionWithLanguageList":
     * [{"language":"en","caption":"Hello"},{"language":"de","caption":"Hallo"}] }.
     */
    public static MultiLanguageString createFromParameters(String firstCaption, String firstLocale,
                                                              String... captionsAndLocales) {
        if (captionsAndLocales != null)
            Assert.isTrue(captionsAndLocales.length % 2 == 0);

        StringBuilder sb = new StringBuilder();
        // Captions are escaped for JSON; locales are inserted as given.
        String initLocale = String.format("{\"language\":\"%s\",\"caption\":\"%s\"}", firstLocale,
                MultiLanguageProvider.escape(firstCaption));
        sb.append(initLocale);

        if (captionsAndLocales != null && captionsAndLocales.length != 0) {
            // With an even length guaranteed, stepping by two up to length minus two consumes
            // every pair exactly once.
            for (int i = 0; i <= captionsAndLocales.length - 2; i += 2) {
                String caption = captionsAndLocales[i];
                String locale = captionsAndLocales[i + 1];
                sb.append(String.format(",{\"language\":\"%s\",\"caption\":\"%s\"}", locale,
                        MultiLanguageProvider.escape(caption)));
            }
        }
        String json = String.format("{\"captionWithLanguageList\": [%s] }", sb.toString());
        // The built JSON is stored as is, without conversion.
        return MultiLanguageString.create(json);
    }

    private String json;
    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getFormattedCaption() {
        return MultiLanguageProvider.getFormattedCaption(json);
    }

    public String getLocalizedCaption() {
        return MultiLanguageProvider.getCaption(json);
    }

    public String getLocalizedCaption(String language) {
        return MultiLanguageProvider.getCaption(json, language);
    }

    public String getDefaultLocalizedCaption() {
        return getLocalizedCaption(MultiLanguageProvider.getDefaultLanguage());
    }

    /**
     * The raw JSON strings are compared, so the same captions with different spacing or entry
     * order count as unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MultiLanguageString that = (MultiLanguageString) o;

        return StringUtils.equals(json, that.json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }

    /**
     * Returns the caption the provider resolves, not the JSON, so two unequal instances can print
     * the same text.
     */
    @Override
    public String toString() {
        return getLocalizedCaption();
    }

    /**
     * A null argument sorts before this one. A null resolved caption sorts before a non-null one,
     * and two null captions compare equal. Otherwise the resolved captions are compared ignoring
     * case, for example "apple" before "Banana".
     */
    @Override
    public int compareTo(@Nullable MultiLanguageString that) {
        if (that == null) {
            return 1;
        }
        if(that.getLocalizedCaption() == null){
            return this.getLocalizedCaption() == null ? 0 : 1;
        }
        if(this.getLocalizedCaption() == null){
            return -1;
        }

        return this.getLocalizedCaption().compareToIgnoreCase(that.getLocalizedCaption());
    }

    @Override
    public UUID getId() {
        return id;
    }
}
