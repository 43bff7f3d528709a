/*
 * Holds one scanner's remembered settings as plain strings. Only the annotated fields are bound,
 * both by JAXB (access type NONE) and by RegistryHelper, which names each registry value after the
 * element.
 */
package com.telsaria.thesis.reminder.forNewReminder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Settings last chosen for one scanner (source, colour mode, resolution), kept in the
 * scannerConfigList of ReminderConfig.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ScannerSettingsConfig {

    /**
     * Defaults are empty strings, so an unset setting is never null, and RegistryHelper reads
     * empty String values back as empty.
     */
    @XmlElement(name = "scannerName")
    private String scannerName = "";

    @XmlElement(name = "source")
    private String source = "";

    @XmlElement(name = "mode")
    private String mode = "";

    /**
     * Resolution is kept as text rather than a number, so it is stored and read back without
     * parsing.
     */
    @XmlElement(name = "resolution")
    private String resolution = "";

    public String getScannerName() {
        return scannerName;
    }

    public void setScannerName(String scannerName) {
        this.scannerName = scannerName;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
