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
 *         &lt;element name="file" type="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}FileContainer" minOccurs="0"/>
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
    "file"
})
@XmlRootElement(name = "StartProcessFile")
public class StartProcessFile {

    // These three fields have no @XmlElement, so they map to elements named after the fields
    // themselves. Renaming a field renames the element on the wire, and the server would then stop
    // receiving that value.
    protected String location;
    protected String workflowName;
    // All three elements are optional in the schema. A null field is left out of the request
    // rather than sent as nil, and the server decides how to handle its absence.
    protected FileContainer file;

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
     *     {@link FileContainer }
     */
    public FileContainer getFile() {
        return file;
    }

    /**
     * @param value
     *     allowed object is
     *     {@link FileContainer }
     */
    public void setFile(FileContainer value) {
        this.file = value;
    }

}
