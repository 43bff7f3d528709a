package com.telsaria.thesis.core.entity.appointment;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.appointment.ConditionsUtils;
import com.telsaria.thesis.core.enums.Operation;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A condition of an appointment type: a property path of the type's entity and the operation
 * its value is compared with. Each appointment gives the value (ConditionValue). Conditions are
 * shown in their order.
 */
@NamePattern("%s|property")
@Entity(name = "am$Condition")
@Table(name = "AM_CONDITION")
public class Condition extends StandardEntity {

    private static final long serialVersionUID = -3005781957362386217L;

    @OnDeleteInverse(DeletePolicy.CASCADE)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "APPOINTMENT_TYPE_ID")
    protected AppointmentType appointmentType;

    /**
     * Property path from the appointment type's entity, e.g. "docKind" or
     * "docOfficeData.docOfficeDataAddressees.addressee".
     */
    @Column(name = "PROPERTY", length = 500)
    protected String property;

    /**
     * Stores the Operation id.
     */
    @Column(name = "OPERATION", length = 50)
    protected String operation;

    @Column(name = "ORDER_")
    protected Integer order;

    public AppointmentType getAppointmentType() {
        return appointmentType;
    }

    public void setAppointmentType(AppointmentType appointmentType) {
        this.appointmentType = appointmentType;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public Operation getOperation() {
        return Operation.fromId(operation);
    }

    public void setOperation(Operation operation) {
        this.operation = operation == null ? null : operation.getId();
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    /**
     * The property path as localized captions joined by dots, resolved on the appointment type's
     * entity (only the part of its entity name before the first space is the entity name).
     */
    @MetaProperty(related = {"appointmentType", "property"})
    public String getLocProperty() {
        if (appointmentType == null || appointmentType.getEntityName() == null || property == null)
            return property;
        MetaClass metaClass = AppBeans.get(Metadata.class).getClassNN(appointmentType.getEntityName().split(" ")[0]);
        return ConditionsUtils.resolveCaption(ConditionsUtils.resolvePropertyPath(metaClass, property));
    }
}
