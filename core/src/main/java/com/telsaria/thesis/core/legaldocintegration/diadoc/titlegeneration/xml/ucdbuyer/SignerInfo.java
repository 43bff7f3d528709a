package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Information about a signer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerInfo")
public class SignerInfo {
}
