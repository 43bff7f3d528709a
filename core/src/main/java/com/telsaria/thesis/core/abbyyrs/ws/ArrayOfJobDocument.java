package com.telsaria.thesis.core.abbyyrs.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfJobDocument complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * <complexType name="ArrayOfJobDocument">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="JobDocument" type="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}JobDocument" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfJobDocument", propOrder = {"jobDocument"})
@SuppressWarnings({"all"})
public class ArrayOfJobDocument {

    // nillable means a list entry may be null; the number of entries depends on the separation
    // method chosen for the ticket.
    @XmlElement(name = "JobDocument", nillable = true)
    protected List<JobDocument> jobDocument;

    /**
     * Gets the value of the jobDocument property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the jobDocument property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getJobDocument().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link JobDocument }
     *
     * @return a list instance
     */
    public List<JobDocument> getJobDocument() {
        if (jobDocument == null) {
            jobDocument = new ArrayList<JobDocument>();
        }
        return this.jobDocument;
    }

}
