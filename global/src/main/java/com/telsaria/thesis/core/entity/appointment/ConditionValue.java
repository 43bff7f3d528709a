/*
 * Stores one value as large text, plus an entity instance name, linked to an Appointment and a
 * Condition through lazy many-to-one references. Public getters and setters go through the
 * _persistence_ accessors, which check the fetch group and report changes to the persistence
 * listener. For the two references, those accessors also keep each field in step with its
 * ValueHolder. The public setters then fire propertyChanged only when the value read back differs
 * from the old one. Deleting the referenced Condition is tied to these rows by the CASCADE delete
 * policy on condition.
 */
package com.telsaria.thesis.core.entity.appointment;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.sys.CubaEnhanced;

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
 * The NamePattern builds the instance name from the value property alone.
 */
@Table(name = "AM_CONDITION_VALUE")
@NamePattern("%s|value")
@Entity(name = "am$ConditionValue")
public class ConditionValue extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    private static final long serialVersionUID = 8181035315420202227L;

    /**
     * A LOB text column, so the value's length is not limited by a fixed column size.
     */
    @Column(name = "VAL")
    @Lob
    protected String value;

    @Column(name = "ENTITY_INSTANCE_NAME")
    @Lob
    protected String entityInstanceName;

    @JoinColumn(name = "APPOINTMENT_ID")
    @ManyToOne(fetch = FetchType.LAZY)
    protected Appointment appointment;

    /**
     * CASCADE on the inverse side: when the referenced Condition is deleted, this row is deleted
     * with it under the platform's delete policy.
     */
    @JoinColumn(name = "CONDITION_ID")
    @OnDeleteInverse(DeletePolicy.CASCADE)
    @ManyToOne(fetch = FetchType.LAZY)
    protected Condition condition;

    /**
     * Holder behind the lazy condition reference, transient and excluded from XML so it is never
     * stored or serialized as data; it stays null until first access creates it.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_condition_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_appointment_vh;

    public com.telsaria.thesis.core.entity.appointment.Appointment getAppointment() {
        return _persistence_get_appointment();
    }

    /**
     * The old value is read through the getter, which may load the lazy reference, and the new
     * value is read back after setting, so the comparison uses what is actually held. Setting the
     * same appointment twice raises no propertyChanged event the second time.
     */
    public void setAppointment(com.telsaria.thesis.core.entity.appointment.Appointment appointment) {
        Appointment oldAppointment = getAppointment();
        _persistence_set_appointment(appointment);
        Appointment newAppointment = getAppointment();
        if (!InstanceUtils.propertyValueEquals(oldAppointment, newAppointment)) {
            ((AbstractInstance) this).propertyChanged("appointment", oldAppointment, newAppointment);
        }
    }

    public String getValue() {
        return _persistence_get_value();
    }

    /**
     * Same pattern as setAppointment for the text value: no event when the new string equals the
     * old one under InstanceUtils.propertyValueEquals.
     */
    public void setValue(String value) {
        String oldValue = getValue();
        _persistence_set_value(value);
        String newValue = getValue();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("value", oldValue, newValue);
        }
    }

    public Condition getCondition() {
        return _persistence_get_condition();
    }

    public void setCondition(Condition condition) {
        Condition oldCondition = getCondition();
        _persistence_set_condition(condition);
        Condition newCondition = getCondition();
        if (!InstanceUtils.propertyValueEquals(oldCondition, newCondition)) {
            ((AbstractInstance) this).propertyChanged("condition", oldCondition, newCondition);
        }
    }

    public String getEntityInstanceName() {
        return _persistence_get_entityInstanceName();
    }

    public void setEntityInstanceName(String entityInstanceName) {
        String oldEntityInstanceName = getEntityInstanceName();
        _persistence_set_entityInstanceName(entityInstanceName);
        String newEntityInstanceName = getEntityInstanceName();
        if (!InstanceUtils.propertyValueEquals(oldEntityInstanceName, newEntityInstanceName)) {
            ((AbstractInstance) this).propertyChanged("entityInstanceName", oldEntityInstanceName, newEntityInstanceName);
        }
    }

    public Object parseValue() {
        return null;
    }

    /**
     * The two holders are replaced by copies so the clone and the original do not share a holder,
     * which would let setting a reference on one change the other. Listener, fetch group, session
     * and cached primary key are cleared so the clone carries none of the original's persistence
     * state.
     */
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if (_persistence_condition_vh != null) {
            _persistence_condition_vh = (WeavedAttributeValueHolderInterface) _persistence_condition_vh.clone();
        }
        if (_persistence_appointment_vh != null) {
            _persistence_appointment_vh = (WeavedAttributeValueHolderInterface) _persistence_appointment_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * Creates a fresh empty instance; the argument is ignored.
     */
    public Object _persistence_new(PersistenceObject object) {
        return new ConditionValue();
    }

    /**
     * Raw field read by attribute name, with no fetch check, change event or holder sync; any name
     * not listed is passed to the superclass.
     */
    @Override
    public Object _persistence_get(String attribute) {
        if (attribute == "condition") {
            return condition;
        }
        if (attribute == "entityInstanceName") {
            return entityInstanceName;
        }
        if (attribute == "appointment") {
            return appointment;
        }
        if (attribute == "value") {
            return value;
        }
        return super._persistence_get(attribute);
    }

    /**
     * Writes the field directly, bypassing the holder and the change listener; the cast throws
     * ClassCastException if the value has the wrong type.
     */
    @Override
    public void _persistence_set(String attribute, Object attributeValue) {
        if (attribute == "condition") {
            condition = (Condition) attributeValue;
            return;
        }
        if (attribute == "entityInstanceName") {
            entityInstanceName = (String) attributeValue;
            return;
        }
        if (attribute == "appointment") {
            appointment = (Appointment) attributeValue;
            return;
        }
        if (attribute == "value") {
            value = (String) attributeValue;
            return;
        }
        super._persistence_set(attribute, attributeValue);
    }

    /**
     * Creates the holder only once, wrapping the current field, and marks it as newly created so
     * _persistence_get_condition_vh knows to sync it.
     */
    protected void _persistence_initialize_condition_vh() {
        if (_persistence_condition_vh == null) {
            _persistence_condition_vh = new ValueHolder(condition);
            _persistence_condition_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Before returning the holder, it is brought into agreement with the field. If the holder is
     * new or coordinated with the property and its value differs by identity from the one read,
     * the value is written back through _persistence_set_condition.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_condition_vh() {
        _persistence_initialize_condition_vh();
        if (_persistence_condition_vh.isCoordinatedWithProperty()
                || _persistence_condition_vh.isNewlyWeavedValueHolder()) {
            Condition condition = _persistence_get_condition();
            if (condition != _persistence_condition_vh.getValue()) {
                _persistence_set_condition(condition);
            }
        }
        return _persistence_condition_vh;
    }

    /**
     * An already instantiated holder has its value copied in through the setter, raising a change
     * event when it differs. Otherwise the field is cleared to null so the next read goes through
     * the holder and loads lazily.
     */
    protected void _persistence_set_condition_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_condition_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Condition condition = _persistence_get_condition();
            Object holderValue = valueHolder.getValue();
            if (condition != holderValue) {
                _persistence_set_condition((Condition) holderValue);
            }
        } else {
            this.condition = null;
        }
    }

    /**
     * The holder is the source of truth: each read overwrites the field with the holder's value,
     * which may load the Condition on first access.
     */
    protected Condition _persistence_get_condition() {
        _persistence_checkFetched("condition");
        _persistence_initialize_condition_vh();
        condition = (Condition) _persistence_condition_vh.getValue();
        return condition;
    }

    /**
     * The holder's current value is loaded into the field first so the change event reports the
     * true old value. Field and holder are then set together so they stay equal.
     */
    protected void _persistence_set_condition(Condition condition) {
        _persistence_checkFetchedForSet("condition");
        _persistence_initialize_condition_vh();
        this.condition = (Condition) _persistence_condition_vh.getValue();
        _persistence_propertyChange("condition", this.condition, condition);
        this.condition = condition;
        _persistence_condition_vh.setValue(condition);
    }

    protected String _persistence_get_entityInstanceName() {
        _persistence_checkFetched("entityInstanceName");
        return entityInstanceName;
    }

    /**
     * The change is reported before the assignment, so this.entityInstanceName still holds the old
     * value when it is passed.
     */
    protected void _persistence_set_entityInstanceName(String entityInstanceName) {
        _persistence_checkFetchedForSet("entityInstanceName");
        _persistence_propertyChange("entityInstanceName", this.entityInstanceName, entityInstanceName);
        this.entityInstanceName = entityInstanceName;
    }

    /**
     * Mirrors the condition holder handling for the appointment reference, with the same sync
     * rules.
     */
    protected void _persistence_initialize_appointment_vh() {
        if (_persistence_appointment_vh == null) {
            _persistence_appointment_vh = new ValueHolder(appointment);
            _persistence_appointment_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_appointment_vh() {
        _persistence_initialize_appointment_vh();
        if (_persistence_appointment_vh.isCoordinatedWithProperty()
                || _persistence_appointment_vh.isNewlyWeavedValueHolder()) {
            Appointment appointment = _persistence_get_appointment();
            if (appointment != _persistence_appointment_vh.getValue()) {
                _persistence_set_appointment(appointment);
            }
        }
        return _persistence_appointment_vh;
    }

    protected void _persistence_set_appointment_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_appointment_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Appointment appointment = _persistence_get_appointment();
            Object holderValue = valueHolder.getValue();
            if (appointment != holderValue) {
                _persistence_set_appointment((Appointment) holderValue);
            }
        } else {
            this.appointment = null;
        }
    }

    /**
     * Each read refreshes the field from the holder, as for condition.
     */
    protected Appointment _persistence_get_appointment() {
        _persistence_checkFetched("appointment");
        _persistence_initialize_appointment_vh();
        appointment = (Appointment) _persistence_appointment_vh.getValue();
        return appointment;
    }

    /**
     * Old value is taken from the holder before the event; field and holder are then updated
     * together.
     */
    protected void _persistence_set_appointment(Appointment appointment) {
        _persistence_checkFetchedForSet("appointment");
        _persistence_initialize_appointment_vh();
        this.appointment = (Appointment) _persistence_appointment_vh.getValue();
        _persistence_propertyChange("appointment", this.appointment, appointment);
        this.appointment = appointment;
        _persistence_appointment_vh.setValue(appointment);
    }

    protected String _persistence_get_value() {
        _persistence_checkFetched("value");
        return value;
    }

    /**
     * Reports old and new values before assigning; no holder is involved for this plain column.
     */
    protected void _persistence_set_value(String value) {
        _persistence_checkFetchedForSet("value");
        _persistence_propertyChange("value", this.value, value);
        this.value = value;
    }
}
