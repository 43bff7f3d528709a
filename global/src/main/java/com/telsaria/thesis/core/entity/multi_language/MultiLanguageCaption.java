/*
 * Holds an ordered list of per-language caption entries and turns it into display text.
 * format(language) picks the caption for one language, first by exact language match and then by
 * the looser prefix match of CaptionWithLanguage. format() joins every caption in list order.
 * toString emits JSON under the key captionWithLanguageList, the same shape that
 * MultiLanguageString.createFromParameters builds.
 */
package com.telsaria.thesis.core.entity.multi_language;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@MetaClass(name = "thesis$MultiLanguageCaption")
public class MultiLanguageCaption extends BaseUuidEntity implements CubaEnhanced {
    private static final long serialVersionUID = 4095548808110829642L;

    @MetaProperty
    private List<CaptionWithLanguage> captionWithLanguageList;

    public List<CaptionWithLanguage> getCaptionWithLanguageList() {
        return captionWithLanguageList;
    }

    /**
     * Sends propertyChanged only when the new list differs from the old one by
     * InstanceUtils.propertyValueEquals.
     */
    public void setCaptionWithLanguageList(List<CaptionWithLanguage> captionWithLanguageList) {
        List oldList = getCaptionWithLanguageList();
        this.captionWithLanguageList = captionWithLanguageList;
        List newList = getCaptionWithLanguageList();
        if (!InstanceUtils.propertyValueEquals(oldList, newList)) {
            ((AbstractInstance) this).propertyChanged("captionWithLanguageList", oldList, newList);
        }
    }

    /**
     * Returns an empty string when the list is null or empty, or when no entry matches the
     * language.
     */
    public String format(String language) {
        CaptionWithLanguage suggested = new CaptionWithLanguage();
        suggested.setLanguage(language);
        List<CaptionWithLanguage> multiLanguageEntities = getCaptionWithLanguageList();
        if (CollectionUtils.isEmpty(multiLanguageEntities)) {
            return "";
        }

        // contains and indexOf rely on CaptionWithLanguage.equals, so this branch finds the first
        // entry with exactly the same non-blank language; a blank or null language never matches
        // here.
        if (multiLanguageEntities.contains(suggested)) {
            int indexOf = multiLanguageEntities.indexOf(suggested);
            return multiLanguageEntities.get(indexOf).getCaption();
        }
        /**
         * Equals locales have different format and we try to find via equalLanguage.
         */
        for (CaptionWithLanguage entity: multiLanguageEntities) {
            if (entity.isEqualLanguage(language))
                return entity.getCaption();
        }
        return "";
    }

    /**
     * Joins all captions in list order with " / ", for example "Hello / Hallo". StringUtils.join
     * writes null captions as empty strings, and a null or empty list gives "".
     */
    public String format() {
        List<CaptionWithLanguage> multiLanguageEntities = getCaptionWithLanguageList();
        if (CollectionUtils.isEmpty(multiLanguageEntities)) {
            return "";
        }
        List<String> captions = new ArrayList<>(multiLanguageEntities.size());
        for (CaptionWithLanguage multiLanguageEntity: multiLanguageEntities) {
            captions.add(multiLanguageEntity.getCaption());
        }
        return StringUtils.join(captions, " / ");
    }

    /**
     * An empty or null list produces "{}". Otherwise each entry's own JSON is placed inside the
     * captionWithLanguageList array, separated by commas.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (CollectionUtils.isNotEmpty(captionWithLanguageList)) {
            sb.append("\"captionWithLanguageList\":[");
            for (Iterator<CaptionWithLanguage> iterator = captionWithLanguageList.iterator(); iterator.hasNext(); ) {
                CaptionWithLanguage next = iterator.next();
                sb.append(next.toString());
                if (iterator.hasNext()) {
                    sb.append(",");
                }
            }
            sb.append("]");
        }
        sb.append("}");
        return sb.toString();
    }

}
