/*
 * Persistent entity, stored in table TS_CALENDAR_LINK under entity name ts$CalendarLink, that
 * pairs one user with a name string kept in the ICS_NAME column; identity and standard fields come
 * from StandardEntity, and the class adds only plain accessors.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.security.entity.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity(name = "ts$CalendarLink")
@Table(name = "TS_CALENDAR_LINK")
public class CalendarLink extends StandardEntity {
    private static final long serialVersionUID = -9162350056207441194L;

    /**
     * Fetched lazily, so the User row is loaded on access rather than together with the link.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @Column(name = "ICS_NAME")
    protected String icsName;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getIcsName() {
        return icsName;
    }

    public void setIcsName(String icsName) {
        this.icsName = icsName;
    }
}
