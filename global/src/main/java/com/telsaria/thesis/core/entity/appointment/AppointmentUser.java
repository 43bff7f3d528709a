/*
 * Stores in AM_APPOINTMENT_USER a user's place in an appointment: links to both, a sort order, and
 * a duration with its time unit. The unit is stored as its string id and converted by the
 * accessors. Deleting either the appointment or the user removes the row.
 */
package com.telsaria.thesis.core.entity.appointment;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.global.TimeUnit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A user an appointment puts into the process role, with the card role's sort order and the
 * duration (in timeUnit units) the user gets for the stage.
 */
@NamePattern("%s|user")
@Entity(name = "am$AppointmentUser")
@Table(name = "AM_APPOINTMENT_USER")
public class AppointmentUser extends StandardEntity {

    private static final long serialVersionUID = 4027739153184617306L;

    /**
     * The row is deleted when its appointment is deleted.
     */
    @OnDeleteInverse(DeletePolicy.CASCADE)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "APPOINTMENT_ID")
    protected Appointment appointment;

    /**
     * The row is also deleted when its user is deleted, so an appointment can lose entries when
     * users are removed.
     */
    @OnDeleteInverse(DeletePolicy.CASCADE)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    /**
     * A nullable Integer. Nothing here keeps the values unique or without gaps, so whoever sorts
     * by it must handle ties and nulls.
     */
    @Column(name = "SORT_ORDER")
    protected Integer sortOrder;

    /**
     * The number has no meaning on its own: it counts units of timeUnit, so the two fields must be
     * read and changed together.
     */
    @Column(name = "DURATION")
    protected Integer duration;

    /**
     * Stores the TimeUnit id.
     */
    @Column(name = "TIME_UNIT", length = 20)
    protected String timeUnit;

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * Converts the stored id back to the enum on every call, so the column stays the only source
     * of the value.
     */
    public TimeUnit getTimeUnit() {
        return TimeUnit.fromId(timeUnit);
    }

    /**
     * A null unit clears the column instead of failing on getId.
     */
    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit == null ? null : timeUnit.getId();
    }
}
