package com.telsaria.thesis.core.abbyyrs.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfDocumentAttribute complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * <complexType name="ArrayOfDocumentAttribute">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="DocumentAttribute" type="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}DocumentAttribute" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDocumentAttribute", propOrder = {"documentAttribute"})
@SuppressWarnings({"all"})
public class ArrayOfDocumentAttribute {

    // nillable means a list entry may be null, which maps to an xsi:nil element in the XML.
    @XmlElement(name = "DocumentAttribute", nillable = true)
    protected List<DocumentAttribute> documentAttribute;

    /**
     * Gets the value of the documentAttribute property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the documentAttribute property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDocumentAttribute().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link DocumentAttribute }
     *
     * @return a list instance
     */
    public List<DocumentAttribute> getDocumentAttribute() {
        if (documentAttribute == null) {
            documentAttribute = new ArrayList<DocumentAttribute>();
        }
        return this.documentAttribute;
    }

}
