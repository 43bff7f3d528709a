/*
 * A non-persistent metadata entity that pairs an Appointment with a selected flag and is
 * identified by a UUID given to the constructor. The setters fire propertyChanged only on a real
 * change. The generic setValue writes through the cached setter, and that setter is what raises
 * the event.
 */
package com.telsaria.thesis.core.entity.appointment.meta;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.thesis.core.entity.appointment.Appointment;

import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

@MetaClass(name = "am$AppointmentReassignmentInfo")
public class AppointmentReassignmentInfo extends AbstractInstance implements Entity<UUID>, CubaEnhanced {
    private static final long serialVersionUID = 5300032798231376971L;
    /**
     * Fixed at construction and returned both by getUuid and as the entity id; null if the
     * constructor receives null.
     */
    private UUID uuid;

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        Appointment oldAppointment = getAppointment();
        this.appointment = appointment;
        Appointment newAppointment = getAppointment();
        if (!InstanceUtils.propertyValueEquals(oldAppointment, newAppointment)) {
            this.propertyChanged("appointment", oldAppointment, newAppointment);
        }
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        Boolean oldSelected = getSelected();
        this.selected = selected;
        Boolean newSelected = getSelected();
        if (!InstanceUtils.propertyValueEquals(oldSelected, newSelected)) {
            this.propertyChanged("selected", oldSelected, newSelected);
        }
    }

    /**
     * Defaults to FALSE, so a new instance starts unselected rather than null.
     */
    @MetaProperty
    protected Boolean selected = Boolean.FALSE;

    @MetaProperty
    protected Appointment appointment;

    public AppointmentReassignmentInfo(UUID id) {
        this.uuid = id;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Looked up through the application's Metadata bean on each call.
     */
    @Override
    public com.telsaria.chile.core.model.MetaClass getMetaClass() {
        return AppBeans.get(Metadata.class).getClassNN(getClass());
    }

    @Override
    public UUID getId() {
        return uuid;
    }

    /**
     * With checkEquals true, a value equal under the null-safe ObjectUtils.equals skips the write
     * entirely. This class implements CubaEnhanced, so the negated instanceof test is always false
     * and this method never calls propertyChanged itself. For example, setValue("selected", TRUE,
     * false) on a new instance runs setSelected, which changes FALSE to TRUE and fires one event.
     */
    public void setValue(java.lang.String property,
                         java.lang.Object obj,
                         boolean checkEquals) {
        Object oldVal = this.getValue(property);
        if (!checkEquals || !ObjectUtils.equals(oldVal, obj)) {
            this.getMethodsCache().invokeSetter(this, property, obj);
            if (!(this instanceof CubaEnhanced)) {
                propertyChanged(property, oldVal, obj);
            }
        }
    }
}
