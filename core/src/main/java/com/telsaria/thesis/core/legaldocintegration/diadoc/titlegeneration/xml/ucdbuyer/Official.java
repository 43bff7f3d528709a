package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An official of the organization who signs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Official")
public class Official {
}
