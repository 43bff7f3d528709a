package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         <element name="serverLocation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"serverLocation"})
@XmlRootElement(name = "GetWorkflows")
@SuppressWarnings({"all"})
public class GetWorkflows {

    // The element is optional; a null value leaves the element out of the request.
    protected String serverLocation;

    /**
     * Gets the value of the serverLocation property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getServerLocation() {
        return serverLocation;
    }

    /**
     * Sets the value of the serverLocation property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setServerLocation(String value) {
        this.serverLocation = value;
    }

}
