package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "UniversalCorrectionDocumentBuyerTitle")
public class UniversalCorrectionDocumentBuyerTitle {

    // This is the root element of the buyer title. The empty propOrder lets child elements appear
    // in any order. Signers is required, but AdditionalInfoId may be null and is then left out.
    @XmlElement(name = "AdditionalInfoId")
    protected AdditionalInfoId additionalInfoId;
    @XmlElement(name = "Signers", required = true)
    protected Signers signers;
    // DocumentCreator and OperationContent are required attributes. DocumentCreatorBase and
    // AcceptanceDate are optional and are left out when null.
    @XmlAttribute(name = "DocumentCreator", required = true)
    protected String documentCreator;
    @XmlAttribute(name = "DocumentCreatorBase")
    protected String documentCreatorBase;
    @XmlAttribute(name = "OperationContent", required = true)
    protected String operationContent;
    // AcceptanceDate is kept as a string, so no date formatting or checking happens here.
    @XmlAttribute(name = "AcceptanceDate")
    protected String acceptanceDate;

    /**
     * Gets the value of the additionalInfoId property.
     * 
     * @return
     *     possible object is
     *     {@link AdditionalInfoId }
     *
     */
    public AdditionalInfoId getAdditionalInfoId() {
        return additionalInfoId;
    }

    /**
     * Sets the value of the additionalInfoId property.
     * 
     * @param value
     *     allowed object is
     *     {@link AdditionalInfoId }
     *
     */
    public void setAdditionalInfoId(AdditionalInfoId value) {
        this.additionalInfoId = value;
    }

    /**
     * Gets the value of the signers property.
     * 
     * @return
     *     possible object is
     *     {@link Signers }
     *
     */
    public Signers getSigners() {
        return signers;
    }

    /**
     * Sets the value of the signers property.
     * 
     * @param value
     *     allowed object is
     *     {@link Signers }
     *
     */
    public void setSigners(Signers value) {
        this.signers = value;
    }

    /**
     * Gets the value of the documentCreator property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDocumentCreator() {
        return documentCreator;
    }

    /**
     * Sets the value of the documentCreator property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDocumentCreator(String value) {
        this.documentCreator = value;
    }

    /**
     * Gets the value of the documentCreatorBase property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDocumentCreatorBase() {
        return documentCreatorBase;
    }

    /**
     * Sets the value of the documentCreatorBase property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDocumentCreatorBase(String value) {
        this.documentCreatorBase = value;
    }

    /**
     * Gets the value of the operationContent property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOperationContent() {
        return operationContent;
    }

    /**
     * Sets the value of the operationContent property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOperationContent(String value) {
        this.operationContent = value;
    }

    /**
     * Gets the value of the acceptanceDate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getAcceptanceDate() {
        return acceptanceDate;
    }

    /**
     * Sets the value of the acceptanceDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setAcceptanceDate(String value) {
        this.acceptanceDate = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "signerReferenceOrSignerDetails"
    })
    public static class Signers {

        // A single list holds both element kinds. Each item's runtime class decides which element
        // name is written, so any other type added to the list cannot be marshalled. The list
        // order is kept as the output order.
        @XmlElements({
                @XmlElement(name = "SignerReference", type = SignerReference.class),
                @XmlElement(name = "SignerDetails", type = ExtendedSignerDetailsCorrectionBuyerTitle.class)
        })
        protected List<Object> signerReferenceOrSignerDetails;

        /**
         * Gets the value of the signerReferenceOrSignerDetails property.
         *
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the signerReferenceOrSignerDetails property.
         *
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getSignerReferenceOrSignerDetails().add(newItem);
         * </pre>
         *
         *
         * <p>Objects of the following type(s) are allowed in the list
         * {@link ExtendedSignerDetailsCorrectionBuyerTitle }
         * {@link SignerReference }
         *
         *
         */
        public List<Object> getSignerReferenceOrSignerDetails() {
            // The list is created on first access, so this getter never returns null. A Signers
            // that is never touched produces no child elements.
            if (signerReferenceOrSignerDetails == null) {
                signerReferenceOrSignerDetails = new ArrayList<>();
            }
            // This returns the live list, and callers add signers through it because there is no
            // setter.
            return this.signerReferenceOrSignerDetails;
        }

    }

}
