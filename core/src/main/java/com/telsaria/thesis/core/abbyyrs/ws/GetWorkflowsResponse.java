package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="GetWorkflowsResult" type="{http://schemas.microsoft.com/2003/10/Serialization/Arrays}ArrayOfstring" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getWorkflowsResult"})
@XmlRootElement(name = "GetWorkflowsResponse")
@SuppressWarnings({"all"})
public class GetWorkflowsResponse {

    // The element name must be "GetWorkflowsResult"; it may be null when the response has no
    // result element.
    @XmlElement(name = "GetWorkflowsResult")
    protected ArrayOfString getWorkflowsResult;

    /**
     * Gets the value of the getWorkflowsResult property.
     *
     * @return possible object is
     * {@link ArrayOfString }
     */
    public ArrayOfString getGetWorkflowsResult() {
        return getWorkflowsResult;
    }

    /**
     * Sets the value of the getWorkflowsResult property.
     *
     * @param value allowed object is
     *              {@link ArrayOfString }
     */
    public void setGetWorkflowsResult(ArrayOfString value) {
        this.getWorkflowsResult = value;
    }

}
