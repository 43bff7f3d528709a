/*
 * Request wrapper for DoNothingMethod with one StubFormatsCollection child named stub. FIELD
 * access binds the field directly, and it stays null unless set.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "stub"
})
@XmlRootElement(name = "DoNothingMethod")
public class DoNothingMethod {

    protected StubFormatsCollection stub;

    
    public StubFormatsCollection getStub() {
        return stub;
    }

    
    public void setStub(StubFormatsCollection value) {
        this.stub = value;
    }

}
