/*
 * Describes one step in a postal item's tracking history: when it happened, the operation, where
 * it happened (ZIP code and office name), an attribute string, weight, declared value and payment
 * on delivery, plus the destination ZIP code and address. The entity is not persisted. It is
 * registered with the metadata under the name ts$PostTrackerStatus, and instances are collected in
 * the operations list of PostTrackerSearchResult. Each setter assigns the plain field, then
 * compares the values before and after with InstanceUtils.propertyValueEquals and raises
 * propertyChanged only when they differ. toString renders every field on one line.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.Date;

@SystemLevel
@MetaClass(name = "ts$PostTrackerStatus")
public class PostTrackerOperation extends AbstractNotPersistentEntity implements CubaEnhanced {

    /**
     * The setter stores the given Date reference as is, so later changes to that Date object
     * change this field without any event.
     */
    @MetaProperty
    protected Date date;

    @MetaProperty
    protected String operation;

    @MetaProperty
    protected String placeZipCode;

    @MetaProperty
    protected String placePostOfficeName;

    @MetaProperty
    protected String attribute;

    /**
     * Weight, declared value and payment on delivery are nullable Double values; this class gives
     * them no unit and applies no range check.
     */
    @MetaProperty
    protected Double weight;

    @MetaProperty
    protected Double declaredValue;

    @MetaProperty
    protected Double paymentOnDelivery;

    @MetaProperty
    protected String destinationZipCode;

    @MetaProperty
    protected String destinationAddress;

    public Date getDate() {
        return date;
    }

    /**
     * There is no fetch check or persistence hook here: the field is assigned directly, and
     * propertyChanged is the only notification.
     */
    public void setDate(Date date) {
        Date __prevValue = getDate();
        this.date = date;
        Date __newValue = getDate();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("date", __prevValue, __newValue);
        }
    }

    public String getOperation() {
        return operation;
    }

    /**
     * The operation is free text; nothing here limits it to a fixed set of values.
     */
    public void setOperation(String operation) {
        String __prevValue = getOperation();
        this.operation = operation;
        String __newValue = getOperation();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("operation", __prevValue, __newValue);
        }
    }

    public String getPlaceZipCode() {
        return placeZipCode;
    }

    public void setPlaceZipCode(String placeZipCode) {
        String __prevValue = getPlaceZipCode();
        this.placeZipCode = placeZipCode;
        String __newValue = getPlaceZipCode();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("placeZipCode", __prevValue, __newValue);
        }
    }

    public String getPlacePostOfficeName() {
        return placePostOfficeName;
    }

    public void setPlacePostOfficeName(String placePostOfficeName) {
        String __prevValue = getPlacePostOfficeName();
        this.placePostOfficeName = placePostOfficeName;
        String __newValue = getPlacePostOfficeName();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("placePostOfficeName", __prevValue, __newValue);
        }
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        String __prevValue = getAttribute();
        this.attribute = attribute;
        String __newValue = getAttribute();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("attribute", __prevValue, __newValue);
        }
    }

    public Double getWeight() {
        return weight;
    }

    /**
     * Storing null over a stored weight is a change like any other and goes through the same
     * before/after comparison.
     */
    public void setWeight(Double weight) {
        Double __prevValue = getWeight();
        this.weight = weight;
        Double __newValue = getWeight();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("weight", __prevValue, __newValue);
        }
    }

    public Double getDeclaredValue() {
        return declaredValue;
    }

    public void setDeclaredValue(Double declaredValue) {
        Double __prevValue = getDeclaredValue();
        this.declaredValue = declaredValue;
        Double __newValue = getDeclaredValue();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("declaredValue", __prevValue, __newValue);
        }
    }

    public Double getPaymentOnDelivery() {
        return paymentOnDelivery;
    }

    public void setPaymentOnDelivery(Double paymentOnDelivery) {
        Double __prevValue = getPaymentOnDelivery();
        this.paymentOnDelivery = paymentOnDelivery;
        Double __newValue = getPaymentOnDelivery();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("paymentOnDelivery", __prevValue, __newValue);
        }
    }

    public String getDestinationZipCode() {
        return destinationZipCode;
    }

    public void setDestinationZipCode(String destinationZipCode) {
        String __prevValue = getDestinationZipCode();
        this.destinationZipCode = destinationZipCode;
        String __newValue = getDestinationZipCode();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("destinationZipCode", __prevValue, __newValue);
        }
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * The destination address is kept separately from destinationZipCode; neither setter reads or
     * updates the other.
     */
    public void setDestinationAddress(String destinationAddress) {
        String __prevValue = getDestinationAddress();
        this.destinationAddress = destinationAddress;
        String __newValue = getDestinationAddress();
        if (!InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("destinationAddress", __prevValue, __newValue);
        }
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, while the date and numbers are not, for
        // example operation='Delivered', weight=0.5. Null strings print as 'null' inside the
        // quotes, and null numbers as bare null.
        return "PostTrackerOperation{" +
                "date=" + date +
                ", operation='" + operation + '\'' +
                ", placeZipCode='" + placeZipCode + '\'' +
                ", placePostOfficeName='" + placePostOfficeName + '\'' +
                ", attribute='" + attribute + '\'' +
                ", weight=" + weight +
                ", declaredValue=" + declaredValue +
                ", paymentOnDelivery=" + paymentOnDelivery +
                ", destinationZipCode='" + destinationZipCode + '\'' +
                ", destinationAddress='" + destinationAddress + '\'' +
                '}';
    }
}
