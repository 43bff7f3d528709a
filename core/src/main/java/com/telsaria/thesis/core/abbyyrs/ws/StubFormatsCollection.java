package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Placeholder type the service declares so that its schema names every export format type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StubFormatsCollection")
public class StubFormatsCollection {

}
