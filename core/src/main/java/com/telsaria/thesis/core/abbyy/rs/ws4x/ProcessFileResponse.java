/*
 * Root ProcessFileResponse element carrying a single XmlResult under the ProcessFileResult
 * element. The result stays null if that element is absent when unmarshalling.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "processFileResult"
})
@XmlRootElement(name = "ProcessFileResponse")
public class ProcessFileResponse {

    @XmlElement(name = "ProcessFileResult")
    protected XmlResult processFileResult;

    public XmlResult getProcessFileResult() {
        return processFileResult;
    }

    public void setProcessFileResult(XmlResult value) {
        this.processFileResult = value;
    }
}
