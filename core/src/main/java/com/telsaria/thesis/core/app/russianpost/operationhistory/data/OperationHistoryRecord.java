/*
 * JAXB maps one history record as five optional blocks, written in the order address, finance,
 * item, operation, user. The record only holds references, and each block is its own bean. Reading
 * a value such as the operation date therefore goes record, then getOperationParameters, then
 * getOperDate, with a null check at each step because any block may be missing.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One operation of the item's history.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationHistoryRecord", propOrder = {"addressParameters", "financeParameters", "itemParameters", "operationParameters", "userParameters"})
public class OperationHistoryRecord {

    @XmlElement(name = "AddressParameters")
    protected AddressParameters addressParameters;

    @XmlElement(name = "FinanceParameters")
    protected FinanceParameters financeParameters;

    @XmlElement(name = "ItemParameters")
    protected ItemParameters itemParameters;

    // Holds type, attribute and date; the date is an XMLGregorianCalendar, so convert it, e.g.
    // with toGregorianCalendar, before use as a Java date.
    @XmlElement(name = "OperationParameters")
    protected OperationParameters operationParameters;

    @XmlElement(name = "UserParameters")
    protected UserParameters userParameters;

    public AddressParameters getAddressParameters() {
        return addressParameters;
    }

    public void setAddressParameters(AddressParameters value) {
        this.addressParameters = value;
    }

    public FinanceParameters getFinanceParameters() {
        return financeParameters;
    }

    public void setFinanceParameters(FinanceParameters value) {
        this.financeParameters = value;
    }

    public ItemParameters getItemParameters() {
        return itemParameters;
    }

    public void setItemParameters(ItemParameters value) {
        this.itemParameters = value;
    }

    public OperationParameters getOperationParameters() {
        return operationParameters;
    }

    public void setOperationParameters(OperationParameters value) {
        this.operationParameters = value;
    }

    public UserParameters getUserParameters() {
        return userParameters;
    }

    public void setUserParameters(UserParameters value) {
        this.userParameters = value;
    }

}
