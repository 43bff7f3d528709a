/*
 * Reports whether a card info removal succeeded, using a single isSuccess child element.
 */
package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "isSuccess"
})
@XmlRootElement(name = "RemoveCardInfoResponse")
public class RemoveCardInfoResponse {

    // As a primitive, this value can never be null: it defaults to false, so a response that lacks
    // the element reads as unsuccessful.
    protected boolean isSuccess;

    public boolean isIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean value) {
        this.isSuccess = value;
    }

}
