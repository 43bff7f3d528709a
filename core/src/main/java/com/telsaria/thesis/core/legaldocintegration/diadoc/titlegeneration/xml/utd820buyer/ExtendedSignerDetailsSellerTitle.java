package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Signer details of a seller title.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtendedSignerDetailsSellerTitle")
public class ExtendedSignerDetailsSellerTitle extends ExtendedSignerDetails {
}
