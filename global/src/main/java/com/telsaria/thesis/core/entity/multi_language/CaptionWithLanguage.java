/*
 * Holds a single caption paired with a language code, as one entry of a multi-language caption
 * list. Entries are matched by language alone: equals, hashCode and compareTo read only the
 * language and ignore the caption. isEqualLanguage adds a looser match that lets a code with a
 * region suffix match its bare language code. toString writes the entry as a JSON object whose
 * caption is escaped through MultiLanguageProvider.
 */
package com.telsaria.thesis.core.entity.multi_language;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.thesis.core.app.multi_language.MultiLanguageProvider;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

@MetaClass(name = "thesis$CaptionWithLanguage")
public class CaptionWithLanguage extends BaseUuidEntity implements Comparable<CaptionWithLanguage>,CubaEnhanced {
    private static final long serialVersionUID = -6200506886640344684L;

    @MetaProperty
    private String language;

    @MetaProperty
    private String caption;

    public String getLanguage() {
        return language;
    }

    /**
     * Fires propertyChanged only when the stored value actually changes, so setting the same
     * language twice sends no event; setCaption follows the same pattern.
     */
    public void setLanguage(String language) {
        String oldLanguage = getLanguage();
        this.language = language;
        String newLanguage = getLanguage();
        if (!InstanceUtils.propertyValueEquals(oldLanguage, newLanguage)) {
            ((AbstractInstance) this).propertyChanged("language", oldLanguage, newLanguage);
        }
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        String oldCaption = getCaption();
        this.caption = caption;
        String newCaption = getCaption();
        if (!InstanceUtils.propertyValueEquals(oldCaption, newCaption)) {
            ((AbstractInstance) this).propertyChanged("caption", oldCaption, newCaption);
        }
    }


    /**
     * Two entries are equal only when both languages are non-blank and identical, so two distinct
     * entries with blank or null languages are never equal, and the caption plays no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CaptionWithLanguage that = (CaptionWithLanguage) o;

        return StringUtils.isNotBlank(getLanguage()) && StringUtils.isNotBlank(that.getLanguage())
                && getLanguage().equals(that.getLanguage());
    }

    @Override
    public int hashCode() {
        // A null language hashes to 0, matching equals, which tolerates it.
        return language != null ? language.hashCode() : 0;
    }

    /**
     * Return true if languages are equal. language could be vary in format. We could have language equal "ru_RU" and "ru",
     * but both mean Russian localization.
     */
    public boolean isEqualLanguage(String otherLanguage) {
        // Matches exact codes first, then compares the part before the first underscore on
        // whichever side has one. For example, "ru_RU" against "ru" matches through the prefix
        // "ru", but "ru_RU" against "ru_UA" does not, because "ru" is compared with the whole
        // string "ru_UA".
        String current = language;
        if (StringUtils.equals(current, otherLanguage))
            return true;

        if (current.contains("_")) {
            return StringUtils.equals(current.substring(0, current.indexOf("_")), otherLanguage);
        } else {
            return otherLanguage.contains("_") && StringUtils.equals(current, otherLanguage.substring(0, otherLanguage.indexOf("_")));
        }
    }

    @Override
    public int compareTo(@Nonnull CaptionWithLanguage o) {
        // Blank languages sort before all others and compare as equal to each other.
        boolean thisBlank = StringUtils.isBlank(getLanguage());
        boolean otherBlank = StringUtils.isBlank(o.getLanguage());
        if (thisBlank || otherBlank) {
            return thisBlank == otherBlank ? 0 : (thisBlank ? -1 : 1);
        }
        // Non-blank languages are compared case-sensitively in plain string order, so "de" sorts
        // before "en".
        return getLanguage().compareTo(o.getLanguage());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The language is inserted unescaped, and a null language prints as the text null through
        // String.format; a blank escaped caption is written as an empty string.
        String escapedCaption = MultiLanguageProvider.escape(caption);
        sb.append(String.format("{\"language\":\"%s\",\"caption\":\"%s\"}", language, StringUtils.isNotBlank(escapedCaption) ? escapedCaption : ""));
        return  sb.toString();
    }
}
