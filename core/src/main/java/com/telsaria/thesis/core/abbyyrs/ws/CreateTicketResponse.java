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
 *         <element name="CreateTicketResult" type="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}XmlTicket" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"createTicketResult"})
@XmlRootElement(name = "CreateTicketResponse")
@SuppressWarnings({"all"})
public class CreateTicketResponse {

    // The element name must be "CreateTicketResult" to match the response; it may be null when the
    // element is absent.
    @XmlElement(name = "CreateTicketResult")
    protected XmlTicket createTicketResult;

    /**
     * Gets the value of the createTicketResult property.
     *
     * @return possible object is
     * {@link XmlTicket }
     */
    public XmlTicket getCreateTicketResult() {
        return createTicketResult;
    }

    /**
     * Sets the value of the createTicketResult property.
     *
     * @param value allowed object is
     *              {@link XmlTicket }
     */
    public void setCreateTicketResult(XmlTicket value) {
        this.createTicketResult = value;
    }

}
