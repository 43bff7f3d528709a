package com.telsaria.thesis.core.abbyyrs.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfOutputDocument complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * <complexType name="ArrayOfOutputDocument">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="OutputDocument" type="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}OutputDocument" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOutputDocument", propOrder = {"outputDocument"})
@SuppressWarnings({"all"})
public class ArrayOfOutputDocument {

    // nillable means a list entry may be null; there may be one output document for each
    // configured output format.
    @XmlElement(name = "OutputDocument", nillable = true)
    protected List<OutputDocument> outputDocument;

    /**
     * Gets the value of the outputDocument property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the outputDocument property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOutputDocument().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link OutputDocument }
     *
     * @return a list instance
     */
    public List<OutputDocument> getOutputDocument() {
        if (outputDocument == null) {
            outputDocument = new ArrayList<OutputDocument>();
        }
        return this.outputDocument;
    }

}
