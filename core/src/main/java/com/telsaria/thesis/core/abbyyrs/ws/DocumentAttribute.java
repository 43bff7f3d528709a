package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An attribute of a recognized document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentAttribute")
public class DocumentAttribute {

}
