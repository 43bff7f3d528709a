package com.telsaria.thesis.core.abbyyrs.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfDocumentInfoItem complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * <complexType name="ArrayOfDocumentInfoItem">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="DocumentInfoItem" type="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}DocumentInfoItem" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDocumentInfoItem", propOrder = {"documentInfoItem"})
@SuppressWarnings({"all"})
public class ArrayOfDocumentInfoItem {

    // nillable means a list entry may be null, which maps to an xsi:nil element in the XML.
    @XmlElement(name = "DocumentInfoItem", nillable = true)
    protected List<DocumentInfoItem> documentInfoItem;

    /**
     * Gets the value of the documentInfoItem property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the documentInfoItem property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDocumentInfoItem().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link DocumentInfoItem }
     *
     * @return a list instance
     */
    public List<DocumentInfoItem> getDocumentInfoItem() {
        if (documentInfoItem == null) {
            documentInfoItem = new ArrayList<DocumentInfoItem>();
        }
        return this.documentInfoItem;
    }

}
