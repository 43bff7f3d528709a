/*
 * JAXB binding for a list of waybill references: a Waybills element holding repeated Waybill
 * children, each with a transfer document number and date as text attributes. Callers fill it
 * through the live list returned by getWaybill, because there is no list setter.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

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
@XmlType(name = "Waybills", propOrder = {
        "waybill"
})
public class Waybills {

    // Marked required for the schema, but an empty or null list simply produces no Waybill
    // children.
    @XmlElement(name = "Waybill", required = true)
    protected List<Waybill> waybill;

    // Creates the list on the first call, so callers never get null. Items added to the returned
    // list are the ones that get marshalled.
    public List<Waybill> getWaybill() {
        if (waybill == null) {
            waybill = new ArrayList<>();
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

        @XmlAttribute(name = "TransferDocumentNumber", required = true)
        protected String transferDocumentNumber;
        @XmlAttribute(name = "TransferDocumentDate", required = true)
        protected String transferDocumentDate;

        public String getTransferDocumentNumber() {
            return transferDocumentNumber;
        }

        public void setTransferDocumentNumber(String value) {
            this.transferDocumentNumber = value;
        }

        public String getTransferDocumentDate() {
            return transferDocumentDate;
        }

        public void setTransferDocumentDate(String value) {
            this.transferDocumentDate = value;
        }

    }

}
