package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference to a signer known to the operator.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerReference")
public class SignerReference {
}
