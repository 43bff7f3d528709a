/*
 * JAXB writes this root element as the request body, with Barcode, MessageType and Language in
 * that order.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The request: the item's barcode (track id), message type (0: the item) and language ("RUS", "ENG").
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OperationHistoryRequest", propOrder = {"barcode", "messageType", "language"})
@XmlRootElement(name = "OperationHistoryRequest")
public class OperationHistoryRequest {

    @XmlElement(name = "Barcode")
    protected String barcode;

    // A primitive int, so it defaults to 0 and is always written, even when never set; barcode and
    // language are left out when null.
    @XmlElement(name = "MessageType")
    protected int messageType;

    @XmlElement(name = "Language")
    protected String language;

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String value) {
        this.barcode = value;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int value) {
        this.messageType = value;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

}
