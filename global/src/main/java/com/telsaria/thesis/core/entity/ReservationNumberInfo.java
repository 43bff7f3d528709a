/*
 * A non-persistent holder for one history line. It has no table and is exposed through
 * MetaProperty fields, so it can be shown like an entity. All three values are already formatted
 * strings.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;

/**
 * One line of a reserved number's history, read from its comment: when, by whom and what was
 * done, as display texts.
 */
@MetaClass(name = "df$ReservationNumberInfo")
@SystemLevel
public class ReservationNumberInfo extends AbstractNotPersistentEntity {

    private static final long serialVersionUID = 8877610437021690614L;

    /**
     * Kept as text, not a Date, so it is shown exactly as supplied. Sorting on it compares
     * strings, not dates.
     */
    @MetaProperty
    protected String dateAction;

    /**
     * A display name, not a User reference, so it does not follow later changes to the user.
     */
    @MetaProperty
    protected String user;

    @MetaProperty
    protected String action;

    public String getDateAction() {
        return dateAction;
    }

    public void setDateAction(String dateAction) {
        this.dateAction = dateAction;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
