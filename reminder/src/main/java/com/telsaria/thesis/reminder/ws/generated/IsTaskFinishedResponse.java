/*
 * JAXB root-element response carrying one boolean flag, isFinished.
 */
package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "isFinished"
})
@XmlRootElement(name = "IsTaskFinishedResponse")
public class IsTaskFinishedResponse {

    // As a primitive it is never null: it stays false when unset or when the element is absent on
    // unmarshal. Field access keeps the element name isFinished, whatever the getter isIsFinished
    // is called.
    protected boolean isFinished;

    public boolean isIsFinished() {
        return isFinished;
    }

    public void setIsFinished(boolean value) {
        this.isFinished = value;
    }

}
