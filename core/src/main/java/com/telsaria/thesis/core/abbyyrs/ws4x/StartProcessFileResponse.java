/*
 * Reply wrapper for startProcessFile, holding the single String the operation returns.
 */
package com.telsaria.thesis.core.abbyyrs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "startProcessFileResult"
})
@XmlRootElement(name = "StartProcessFileResponse")
public class StartProcessFileResponse {

    // Must equal the @WebResult name on startProcessFile so the proxy can find the value it hands
    // back to the caller.
    @XmlElement(name = "StartProcessFileResult")
    protected String startProcessFileResult;

    public String getStartProcessFileResult() {
        return startProcessFileResult;
    }

    public void setStartProcessFileResult(String value) {
        this.startProcessFileResult = value;
    }

}
