package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of the export format settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OutputFormatSettings")
@XmlSeeAlso({NoConversionExportSettings.class, InternalFormatSettings.class, JBig2ExportSettings.class})
public abstract class OutputFormatSettings {

}
