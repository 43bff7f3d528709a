/*
 * Holds the resolution setting for one output format, bound to XML by JAXB through its field and
 * usable wherever OutputFormatSettings is expected.
 */
package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JBig2ExportSettings", propOrder = {"resolution"})
public class JBig2ExportSettings extends OutputFormatSettings {

	// This is a primitive int, so an unset value is written as 0 rather than left out.
	@XmlElement(name = "Resolution")
	protected int resolution;

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int value) {
		this.resolution = value;
	}

}
