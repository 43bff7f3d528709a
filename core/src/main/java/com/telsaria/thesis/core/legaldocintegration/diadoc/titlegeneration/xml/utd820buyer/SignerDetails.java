package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The details of a signer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerDetails")
public class SignerDetails {
}
