package com.telsaria.thesis.core.app.bankloader.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CreditInfoByIntCodeXMLResult">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;any processContents='lax'/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "creditInfoByIntCodeXMLResult"
})
@XmlRootElement(name = "CreditInfoByIntCodeXMLResponse")
public class CreditInfoByIntCodeXMLResponse {

    // Response wrapper; the result holds free-form XML rather than a typed structure.
    @XmlElement(name = "CreditInfoByIntCodeXMLResult")
    protected CreditInfoByIntCodeXMLResult creditInfoByIntCodeXMLResult;

    /**
     * Gets the value of the creditInfoByIntCodeXMLResult property.
     *
     * @return
     *     possible object is
     *     {@link CreditInfoByIntCodeXMLResult }
     *
     */
    public CreditInfoByIntCodeXMLResult getCreditInfoByIntCodeXMLResult() {
        return creditInfoByIntCodeXMLResult;
    }

    /**
     * Sets the value of the creditInfoByIntCodeXMLResult property.
     *
     * @param value
     *     allowed object is
     *     {@link CreditInfoByIntCodeXMLResult }
     *
     */
    public void setCreditInfoByIntCodeXMLResult(CreditInfoByIntCodeXMLResult value) {
        this.creditInfoByIntCodeXMLResult = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     *
     * <p>The following schema fragment specifies the expected content contained within this class.
     *
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;any processContents='lax'/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     *
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "content"
    })
    public static class CreditInfoByIntCodeXMLResult {

        // Mixed and lax any content: the list holds text as String and elements as DOM nodes or
        // known JAXB objects, so callers must check each item's type.
        @XmlMixed
        @XmlAnyElement(lax = true)
        protected List<Object> content;

        /**
         * Gets the value of the content property.
         *
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the content property.
         *
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getContent().add(newItem);
         * </pre>
         *
         *
         * <p>Objects of the following type(s) are allowed in the list
         * {@link Object }
         * {@link String }
         *
         *
         */
        public List<Object> getContent() {
            // Created lazily, so callers can always iterate without a null check.
            if (content == null) {
                content = new ArrayList<Object>();
            }
            return this.content;
        }

    }

}
