package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Color mode of exported images.
 */
@XmlType(name = "ImageColorModeEnum")
@XmlEnum
public enum ImageColorModeEnum {
    
}
