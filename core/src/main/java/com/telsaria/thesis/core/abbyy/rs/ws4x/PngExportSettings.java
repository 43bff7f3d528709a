/*
 * PNG output settings: an OutputFormatSettings subclass adding a resolution and a colour mode,
 * which JAXB writes after the inherited properties as Resolution then ColorMode.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PngExportSettings", propOrder= {
    "resolution",
    "colorMode"
})
public class PngExportSettings extends OutputFormatSettings {

    @XmlElement(name = "Resolution")
    protected int resolution;
    // Declared required for the binding, yet it stays null until setColorMode is called; the
    // primitive resolution instead defaults to 0.
    @XmlElement(name = "ColorMode", required = true)
    protected ImageColorModeEnum colorMode;

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int value) {
        this.resolution = value;
    }

    public ImageColorModeEnum getColorMode() {
        return colorMode;
    }

    public void setColorMode(ImageColorModeEnum value) {
        this.colorMode = value;
    }
}
