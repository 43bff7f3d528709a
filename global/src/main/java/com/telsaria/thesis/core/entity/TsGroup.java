/*
 * Persistent entity that extends the security Group as ts$Group with discriminator 10. It adds a
 * localized name, which also serves as the display name, and a plain string field adGroupName.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Extends(Group.class)
@Entity(name = "ts$Group")
@NamePattern("%s|locName")
@DiscriminatorValue("10")
public class TsGroup extends Group {

    private static final long serialVersionUID = 3210375775008398770L;

    /**
     * Held as a MultiLanguageString and persisted through the multiLanguageString datatype into a
     * column of up to 2000 characters.
     */
    @MetaProperty(datatype = "multiLanguageString")
    @Column(name = "LOC_NAME", length = 2000)
    protected MultiLanguageString locName;

    @Column(name = "AD_GROUP_NAME")
    protected String adGroupName;

    public String getAdGroupName() {
        return adGroupName;
    }

    public void setAdGroupName(String adGroupName) {
        this.adGroupName = adGroupName;
    }

    public MultiLanguageString getLocName() {
        return locName;
    }

    public void setLocName(MultiLanguageString locName) {
        this.locName = locName;
    }

    /**
     * Shows only the localized caption; when locName is null the result is TsGroup{name='null'},
     * because concatenating null yields the text null.
     */
    @Override
    public String toString() {
        return "TsGroup{name='"
                + (locName != null ? locName.getLocalizedCaption() : null) + '\'' + '}';
    }
}
