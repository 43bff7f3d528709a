/*
 * Groups two Address values of one history record; JAXB reads and writes the fields directly and
 * writes DestinationAddress before OperationAddress. Either may be null when the service omits it,
 * so check it before reading the nested index or description.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Where an operation took place and where the item goes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddressParameters", propOrder = {"destinationAddress", "operationAddress"})
public class AddressParameters {

    @XmlElement(name = "DestinationAddress")
    protected Address destinationAddress;

    // The same Address type as the destination, so both are read the same way.
    @XmlElement(name = "OperationAddress")
    protected Address operationAddress;

    public Address getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(Address value) {
        this.destinationAddress = value;
    }

    public Address getOperationAddress() {
        return operationAddress;
    }

    public void setOperationAddress(Address value) {
        this.operationAddress = value;
    }

}
