package com.telsaria.thesis.core.abbyyrs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Placeholder type the service declares so that its schema names every document attribute type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StubDocumentAttributesCollection")
public class StubDocumentAttributesCollection {

}
