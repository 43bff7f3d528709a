/*
 * Maps a user's reminder on a card to TM_REMINDER: links to the card and the user, an offset as a
 * duration plus a time unit, the computed reminder timestamp, and a flag for whether it was sent.
 * The time unit column holds the unit's string id. The accessors convert it with TimeUnit.fromId
 * and getId, so callers see only the enum.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.TimeUnit;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A reminder a user set on a card: at reminderDate the scheduler sends him the process's reminder
 * notification and marks it notified. duration and timeUnit keep how the date was set (before the
 * card's finish date when negative, after the moment of setting otherwise).
 */
@Entity(name = "tm$Reminder")
@Table(name = "TM_REMINDER")
@NamePattern("%s|reminderDate")
public class Reminder extends StandardEntity {

    private static final long serialVersionUID = -5104357392219815409L;

    /**
     * Deleting the referenced card also deletes its reminders. The lazy link is loaded only when
     * it is first read.
     */
    @OnDeleteInverse(DeletePolicy.CASCADE)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected Card card;

    /**
     * In the same way, deleting the user deletes all of that user's reminders.
     */
    @OnDeleteInverse(DeletePolicy.CASCADE)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @Column(name = "DURATION")
    protected Integer duration;

    /**
     * Stores the TimeUnit id.
     */
    @Column(name = "TIME_UNIT", length = 20)
    protected String timeUnit;

    /**
     * TIMESTAMP keeps the time of day as well as the date, which a reminder at a set hour needs.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "REMINDER_DATE")
    protected Date reminderDate;

    /**
     * A new instance starts as false. Being a Boolean object, it can still be null when a row is
     * loaded with an empty column, so callers should not unbox it blindly.
     */
    @Column(name = "NOTIFIED")
    protected Boolean notified = false;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * The enum is rebuilt from the stored id on every call rather than cached, so the column and
     * the getter cannot drift apart.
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

    public Date getReminderDate() {
        return reminderDate;
    }

    public void setReminderDate(Date reminderDate) {
        this.reminderDate = reminderDate;
    }

    public Boolean getNotified() {
        return notified;
    }

    public void setNotified(Boolean notified) {
        this.notified = notified;
    }
}
