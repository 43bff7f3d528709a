/*
 * Process role entity that keeps a multi-language name next to the plain inherited name and keeps
 * the two in step. setLocName writes the default-locale caption into the plain name, and setName
 * creates a default-locale locName when none exists. getName prefers the localized caption, while
 * getOriginName reads the stored plain name. Two system-level flags start as false.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import com.telsaria.workflow.core.entity.ProcRole;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Extends(ProcRole.class)
@Entity(name = "ts$ProcRole")
@DiscriminatorValue("10")
@NamePattern("%s|locName")
@EnableRestore
public class TsProcRole extends ProcRole {

    private static final long serialVersionUID = -419641767904870547L;

    @MetaProperty(datatype = "multiLanguageString")
    @Column(name = "LOC_NAME", length = 2000)
    protected MultiLanguageString locName;

    @SystemLevel
    @Column(name = "NOTIFY_WITHOUT_ASSIGNMENT")
    protected Boolean notifyWithoutAssignment = Boolean.FALSE;

    @SystemLevel
    @Column(name = "EDE_SESSION_INIT_AUTHORITIES")
    protected Boolean edeSessionInitiatorAuthorities = Boolean.FALSE;


    public Boolean getNotifyWithoutAssignment() {
        return notifyWithoutAssignment;
    }

    public MultiLanguageString getLocName() {
        return locName;
    }

    public void setLocName(MultiLanguageString locName) {
        this.locName = locName;
        // locName is assigned first, so the overridden setName sees it as non-null and does not
        // call back here, which ends the mutual calls after one round; a null argument throws
        // NullPointerException here.
        setName(locName.getDefaultLocalizedCaption());
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        // Only a role without locName gets one seeded. For example, setName("A") on a fresh role
        // creates locName from "A". A later setName("B") changes only the inherited name, and
        // getName still reads from the locName made from "A".
        if (getLocName() == null) {
            setLocName(MultiLanguageString.createForDefaultLocale(name));
        }
    }

    @Override
    public String getName()
    {
        if (getLocName() == null) {
            return super.getName();
        }
        else {
            return getLocName().getLocalizedCaption();
        }
    }

    /**
     * Bypasses the override of getName to return the stored plain name.
     */
    public String getOriginName() {
        return super.getName();
    }

    public void setNotifyWithoutAssignment(Boolean notifyWithoutAssignment) {
        this.notifyWithoutAssignment = notifyWithoutAssignment;
    }

    public Boolean getEdeSessionInitiatorAuthorities() {
        return edeSessionInitiatorAuthorities;
    }

    public void setEdeSessionInitiatorAuthorities(Boolean edeSessionInitiatorAuthorities) {
        this.edeSessionInitiatorAuthorities = edeSessionInitiatorAuthorities;
    }
}
