package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Waybills complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Waybills", propOrder = { "waybill" })
public class Waybills {

    // Required list; at least one Waybill is expected, but marshalling an empty list only leaves
    // the element out and raises no error.
    @XmlElement(name = "Waybill", required = true)
    protected List<Waybills.Waybill> waybill;

    /**
     * Gets the value of the waybill property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the waybill property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getWaybill().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Waybills.Waybill }
     * 
     * 
     */
    public List<Waybills.Waybill> getWaybill() {
        // Lazily creating the list means callers never get null and can always add to the list
        // directly.
        if (waybill == null) {
            waybill = new ArrayList<Waybills.Waybill>();
        }
        return this.waybill;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Waybill {

        /**
         * Both attributes are required and are kept as raw Strings; no format checking is done for
         * the number or the date.
         */
        @XmlAttribute(name = "TransferDocumentNumber", required = true)
        protected String transferDocumentNumber;
        /**
         * The date is copied into the XML exactly as given, so the caller is responsible for its
         * format.
         */
        @XmlAttribute(name = "TransferDocumentDate", required = true)
        protected String transferDocumentDate;

        /**
         * Gets the value of the transferDocumentNumber property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getTransferDocumentNumber() {
            return transferDocumentNumber;
        }

        /**
         * Sets the value of the transferDocumentNumber property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setTransferDocumentNumber(String value) {
            this.transferDocumentNumber = value;
        }

        /**
         * Gets the value of the transferDocumentDate property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getTransferDocumentDate() {
            return transferDocumentDate;
        }

        /**
         * Sets the value of the transferDocumentDate property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setTransferDocumentDate(String value) {
            this.transferDocumentDate = value;
        }

    }

}
