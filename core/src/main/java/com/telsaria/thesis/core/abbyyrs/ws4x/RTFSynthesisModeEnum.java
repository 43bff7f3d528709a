package com.telsaria.thesis.core.abbyyrs.ws4x;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * How RTF output keeps the layout of the page.
 */
@XmlType(name = "RTFSynthesisModeEnum")
@XmlEnum
public enum RTFSynthesisModeEnum {
    
}
