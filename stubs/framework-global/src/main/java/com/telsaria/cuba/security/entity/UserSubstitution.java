/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sec$UserSubstitution")
@Table(name = "SEC_USER_SUBSTITUTION")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
public class UserSubstitution extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_USER_ID")
    protected User substitutedUser;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "START_DATE")
    protected Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "END_DATE")
    protected Date endDate;

    public User getUser() {
        return _persistence_get_user();
    }

    public void setUser(User user) {
        User __prev = this.user;
        _persistence_set_user(user);
        if (!InstanceUtils.propertyValueEquals(__prev, user)) {
            propertyChanged("user", __prev, user);
        }
    }

    public User getSubstitutedUser() {
        return _persistence_get_substitutedUser();
    }

    public void setSubstitutedUser(User substitutedUser) {
        User __prev = this.substitutedUser;
        _persistence_set_substitutedUser(substitutedUser);
        if (!InstanceUtils.propertyValueEquals(__prev, substitutedUser)) {
            propertyChanged("substitutedUser", __prev, substitutedUser);
        }
    }

    public Date getStartDate() {
        return _persistence_get_startDate();
    }

    public void setStartDate(Date startDate) {
        Date __prev = this.startDate;
        _persistence_set_startDate(startDate);
        if (!InstanceUtils.propertyValueEquals(__prev, startDate)) {
            propertyChanged("startDate", __prev, startDate);
        }
    }

    public Date getEndDate() {
        return _persistence_get_endDate();
    }

    public void setEndDate(Date endDate) {
        Date __prev = this.endDate;
        _persistence_set_endDate(endDate);
        if (!InstanceUtils.propertyValueEquals(__prev, endDate)) {
            propertyChanged("endDate", __prev, endDate);
        }
    }

    protected User _persistence_get_user() {
        _persistence_checkFetched("user");
        return this.user;
    }

    protected void _persistence_set_user(User user) {
        _persistence_checkFetchedForSet("user");
        _persistence_propertyChange("user", this.user, user);
        this.user = user;
    }

    protected User _persistence_get_substitutedUser() {
        _persistence_checkFetched("substitutedUser");
        return this.substitutedUser;
    }

    protected void _persistence_set_substitutedUser(User substitutedUser) {
        _persistence_checkFetchedForSet("substitutedUser");
        _persistence_propertyChange("substitutedUser", this.substitutedUser, substitutedUser);
        this.substitutedUser = substitutedUser;
    }

    protected Date _persistence_get_startDate() {
        _persistence_checkFetched("startDate");
        return this.startDate;
    }

    protected void _persistence_set_startDate(Date startDate) {
        _persistence_checkFetchedForSet("startDate");
        _persistence_propertyChange("startDate", this.startDate, startDate);
        this.startDate = startDate;
    }

    protected Date _persistence_get_endDate() {
        _persistence_checkFetched("endDate");
        return this.endDate;
    }

    protected void _persistence_set_endDate(Date endDate) {
        _persistence_checkFetchedForSet("endDate");
        _persistence_propertyChange("endDate", this.endDate, endDate);
        this.endDate = endDate;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "user": return user;
            case "substitutedUser": return substitutedUser;
            case "startDate": return startDate;
            case "endDate": return endDate;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "user": user = (User) value; return;
            case "substitutedUser": substitutedUser = (User) value; return;
            case "startDate": startDate = (Date) value; return;
            case "endDate": endDate = (Date) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
