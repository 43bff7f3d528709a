/*
 * A DocumentAttribute subtype whose value is a list of strings, held in one ArrayOfString field
 * that JAXB binds to a Lines element.
 */
package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MultipleLinesDocumentAttribute", propOrder = {"lines"})
public class MultipleLinesDocumentAttribute extends DocumentAttribute {

	// If this is null, the Lines element is left out of the XML.
	@XmlElement(name = "Lines")
	protected ArrayOfString lines;

	public ArrayOfString getLines() {
		return lines;
	}

	public void setLines(ArrayOfString value) {
		this.lines = value;
	}

}
