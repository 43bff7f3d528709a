/*
 * Maps the four picture colour handling names from the XML to Java constants. Each constant stores
 * its XML spelling, so value() returns it and fromValue() looks it up.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PictureColorControlTypeEnum")
@XmlEnum
public enum PictureColorControlTypeEnum {

    @XmlEnumValue("PCCT_SaveColoration")
    PCCT_SAVE_COLORATION("PCCT_SaveColoration"),
    @XmlEnumValue("PCCT_ColorToGray")
    PCCT_COLOR_TO_GRAY("PCCT_ColorToGray"),
    @XmlEnumValue("PCCT_ColorToBwBinary")
    PCCT_COLOR_TO_BW_BINARY("PCCT_ColorToBwBinary"),
    @XmlEnumValue("PCCT_Auto")
    PCCT_AUTO("PCCT_Auto");
    private final String value;

    PictureColorControlTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Returns the first constant whose stored spelling equals the argument exactly. For example,
     * "PCCT_Auto" gives PCCT_AUTO, while "pcct_auto" or null fall through to an
     * IllegalArgumentException carrying the input.
     */
    public static PictureColorControlTypeEnum fromValue(String v) {
        for (PictureColorControlTypeEnum c: PictureColorControlTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
