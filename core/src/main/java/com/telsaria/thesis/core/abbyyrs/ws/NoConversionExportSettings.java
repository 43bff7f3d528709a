/*
 * An OutputFormatSettings subtype with no fields of its own; only its XML type name tells the
 * chosen format apart.
 */
package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoConversionExportSettings")
public class NoConversionExportSettings extends OutputFormatSettings {

}
