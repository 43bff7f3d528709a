package com.telsaria.thesis.core.abbyyrs.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfFileContainer complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * <complexType name="ArrayOfFileContainer">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="FileContainer" type="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}FileContainer" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfFileContainer", propOrder = {"fileContainer"})
@SuppressWarnings({"all"})
public class ArrayOfFileContainer {

    // nillable means a list entry may be null; callers reading get(0) must cope with a missing or
    // null container.
    @XmlElement(name = "FileContainer", nillable = true)
    protected List<FileContainer> fileContainer;

    /**
     * Gets the value of the fileContainer property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fileContainer property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFileContainer().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link FileContainer }
     *
     * @return a list instance
     */
    public List<FileContainer> getFileContainer() {
        if (fileContainer == null) {
            fileContainer = new ArrayList<FileContainer>();
        }
        return this.fileContainer;
    }

}
