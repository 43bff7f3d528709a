package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A customs declaration of goods.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomsDeclaration")
public class CustomsDeclaration {
}
