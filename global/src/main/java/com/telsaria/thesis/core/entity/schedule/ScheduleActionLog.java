/*
 * Persists one log entry for a schedule action: a date, a large text message, an error flag and a
 * lazily loaded link to its ScheduleAction. Each public setter reads the old value through its
 * getter, stores the new one through a _persistence_set_ method that runs the fetch-group check
 * and the persistence change notification, then reads back and calls propertyChanged only when the
 * two differ. The scheduleAction link lives both in its field and in a value holder, and the
 * methods for it copy values between the two.
 */
package com.telsaria.thesis.core.entity.schedule;

import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Mapped to table TM_SCHEDULE_ACTION_LOG under entity name tm$ScheduleActionLog; the EclipseLink
 * interfaces it implements are served by the _persistence_ methods below.
 */
@Entity(name = "tm$ScheduleActionLog")
@Table(name = "TM_SCHEDULE_ACTION_LOG")
@SystemLevel
public class ScheduleActionLog extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    static final long serialVersionUID = -4009064211826046844L;

    @Column(name = "LOG_DATE")
    protected Date logDate;

    /**
     * Stored as a large object column so long message text fits.
     */
    @Lob
    @Column(name = "MESSAGE")
    protected String message;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SCHEDULE_ACTION_ID")
    protected ScheduleAction scheduleAction;

    /**
     * Boxed Boolean, so the flag can be null as well as true or false; callers that unbox it must
     * handle null.
     */
    @Column(name = "IS_ERROR")
    protected Boolean error;

    // Lazy-loading holder for scheduleAction
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_scheduleAction_vh;

    public Date getLogDate() {
        return _persistence_get_logDate();
    }

    /**
     * The value is read before and after the store so the event carries what is actually held;
     * setting an equal Date makes propertyValueEquals true and no propertyChanged fires.
     */
    public void setLogDate(Date logDate) {
        Date oldValue = getLogDate();
        _persistence_set_logDate(logDate);
        Date newValue = getLogDate();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("logDate", oldValue, newValue);
        }
    }

    public String getMessage() {
        return _persistence_get_message();
    }

    public void setMessage(String message) {
        String oldValue = getMessage();
        _persistence_set_message(message);
        String newValue = getMessage();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("message", oldValue, newValue);
        }
    }

    public ScheduleAction getScheduleAction() {
        return _persistence_get_scheduleAction();
    }

    /**
     * Both reads go through the value holder, so oldValue is the holder's current ScheduleAction
     * even when the field was out of step.
     */
    public void setScheduleAction(ScheduleAction scheduleAction) {
        ScheduleAction oldValue = getScheduleAction();
        _persistence_set_scheduleAction(scheduleAction);
        ScheduleAction newValue = getScheduleAction();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("scheduleAction", oldValue, newValue);
        }
    }

    public Boolean getError() {
        return _persistence_get_error();
    }

    public void setError(Boolean error) {
        Boolean oldValue = getError();
        _persistence_set_error(error);
        Boolean newValue = getError();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("error", oldValue, newValue);
        }
    }

    /**
     * Gives the copy its own holder object, and clears the listener, fetch group, session and
     * primary key so the copy carries none of the source's tracking state.
     */
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if (_persistence_scheduleAction_vh != null) {
            _persistence_scheduleAction_vh = (WeavedAttributeValueHolderInterface) _persistence_scheduleAction_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * Ignores its argument and returns a new, empty instance.
     */
    public Object _persistence_new(PersistenceObject object) {
        return new ScheduleActionLog();
    }

    // Attribute names are interned, so identity comparison is used
    @Override
    public Object _persistence_get(String s) {
        // Reads fields directly, with no fetch-group check and without the value holder, so
        // scheduleAction may be null here before the link has been read; other names go to the
        // superclass.
        if (s == "logDate") {
            return logDate;
        }
        if (s == "message") {
            return message;
        }
        if (s == "error") {
            return error;
        }
        if (s == "scheduleAction") {
            return scheduleAction;
        }
        return super._persistence_get(s);
    }

    @Override
    public void _persistence_set(String s, Object o) {
        // Assigns with no change notification; a value of the wrong type fails the cast, and
        // setting scheduleAction here leaves the value holder untouched.
        if (s == "logDate") {
            logDate = (Date) o;
            return;
        }
        if (s == "message") {
            message = (String) o;
            return;
        }
        if (s == "error") {
            error = (Boolean) o;
            return;
        }
        if (s == "scheduleAction") {
            scheduleAction = (ScheduleAction) o;
            return;
        }
        super._persistence_set(s, o);
    }

    protected Date _persistence_get_logDate() {
        _persistence_checkFetched("logDate");
        return logDate;
    }

    /**
     * The check and notification run before the assignment, so the notification still sees the
     * previous value as old.
     */
    protected void _persistence_set_logDate(Date logDate) {
        _persistence_checkFetchedForSet("logDate");
        _persistence_propertyChange("logDate", this.logDate, logDate);
        this.logDate = logDate;
    }

    protected String _persistence_get_message() {
        _persistence_checkFetched("message");
        return message;
    }

    protected void _persistence_set_message(String message) {
        _persistence_checkFetchedForSet("message");
        _persistence_propertyChange("message", this.message, message);
        this.message = message;
    }

    protected Boolean _persistence_get_error() {
        _persistence_checkFetched("error");
        return error;
    }

    protected void _persistence_set_error(Boolean error) {
        _persistence_checkFetchedForSet("error");
        _persistence_propertyChange("error", this.error, error);
        this.error = error;
    }

    /**
     * Creates the holder at most once, seeded with the current field value and flagged as newly
     * created, so every scheduleAction accessor can call it first.
     */
    protected void _persistence_initialize_scheduleAction_vh() {
        if (_persistence_scheduleAction_vh == null) {
            _persistence_scheduleAction_vh = new ValueHolder(scheduleAction);
            _persistence_scheduleAction_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_scheduleAction_vh() {
        _persistence_initialize_scheduleAction_vh();
        // For a coordinated or newly created holder, the current value is read and written back
        // through the setter if it differs from the holder's value, so the holder returned agrees
        // with the field.
        if (_persistence_scheduleAction_vh.isCoordinatedWithProperty()
                || _persistence_scheduleAction_vh.isNewlyWeavedValueHolder()) {
            ScheduleAction action = _persistence_get_scheduleAction();
            if (action != _persistence_scheduleAction_vh.getValue()) {
                _persistence_set_scheduleAction(action);
            }
        }
        return _persistence_scheduleAction_vh;
    }

    protected void _persistence_set_scheduleAction_vh(WeavedAttributeValueHolderInterface wavhi) {
        _persistence_scheduleAction_vh = wavhi;
        // An instantiated holder's value is pushed into the field through the setter, firing a
        // change notification; otherwise the field is nulled so later reads take the value from
        // the holder.
        if (wavhi.isInstantiated()) {
            ScheduleAction action = _persistence_get_scheduleAction();
            Object value = wavhi.getValue();
            if (action != value) {
                _persistence_set_scheduleAction((ScheduleAction) value);
            }
        } else {
            scheduleAction = null;
        }
    }

    protected ScheduleAction _persistence_get_scheduleAction() {
        _persistence_checkFetched("scheduleAction");
        _persistence_initialize_scheduleAction_vh();
        // The holder wins: each read overwrites the field, so a value written only to the field,
        // as _persistence_set does, is replaced on the next read.
        scheduleAction = (ScheduleAction) _persistence_scheduleAction_vh.getValue();
        return scheduleAction;
    }

    protected void _persistence_set_scheduleAction(ScheduleAction scheduleAction) {
        _persistence_checkFetchedForSet("scheduleAction");
        _persistence_initialize_scheduleAction_vh();
        // Refreshing the field from the holder first makes the notification report the holder's
        // value as old; afterwards field and holder both hold the new value.
        this.scheduleAction = (ScheduleAction) _persistence_scheduleAction_vh.getValue();
        _persistence_propertyChange("scheduleAction", this.scheduleAction, scheduleAction);
        this.scheduleAction = scheduleAction;
        _persistence_scheduleAction_vh.setValue(scheduleAction);
    }
}
