package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The ground of a transfer of goods.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferBase")
@XmlSeeAlso({TransferBase820.class})
public class TransferBase {
}
