/*
 * Correction buyer-title signer details: an ExtendedSignerDetails subtype, listed in that class's
 * @XmlSeeAlso, that adds a required integer SignerPowers attribute.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedSignerDetails_CorrectionBuyerTitle")
public class ExtendedSignerDetailsCorrectionBuyerTitle
    extends ExtendedSignerDetails
{

    /**
     * Together with the inherited SignerStatus and base fields, this gives the full attribute set
     * written for such a signer.
     */
    @XmlAttribute(name = "SignerPowers", required = true)
    protected BigInteger signerPowers;

    public BigInteger getSignerPowers() {
        return signerPowers;
    }

    public void setSignerPowers(BigInteger value) {
        this.signerPowers = value;
    }

}
