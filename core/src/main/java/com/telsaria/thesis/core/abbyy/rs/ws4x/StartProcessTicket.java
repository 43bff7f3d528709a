package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="location" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="workflowName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ticket" type="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}XmlTicket" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "location",
    "workflowName",
    "ticket"
})
@XmlRootElement(name = "StartProcessTicket")
public class StartProcessTicket {

    // With no annotations, JAXB takes the element names from the field names, so these names must
    // stay exactly as the schema spells them.
    protected String location;
    protected String workflowName;
    // The ticket is optional in the schema. When it is null the element is left out of the
    // request, and the server must then rely only on location and workflowName.
    protected XmlTicket ticket;

    /**
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getLocation() {
        return location;
    }

    /**
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setLocation(String value) {
        this.location = value;
    }

    /**
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getWorkflowName() {
        return workflowName;
    }

    /**
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setWorkflowName(String value) {
        this.workflowName = value;
    }

    /**
     * @return
     *     possible object is
     *     {@link XmlTicket }
     */
    public XmlTicket getTicket() {
        return ticket;
    }

    /**
     * @param value
     *     allowed object is
     *     {@link XmlTicket }
     */
    public void setTicket(XmlTicket value) {
        this.ticket = value;
    }

}
