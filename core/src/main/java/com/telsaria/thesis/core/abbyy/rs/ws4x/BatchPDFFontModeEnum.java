/*
 * Maps the two BatchPDFFontModeEnum schema strings to Java constants. value() gives the exact XML
 * string, and fromValue does the reverse lookup.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BatchPDFFontModeEnum")
@XmlEnum
public enum BatchPDFFontModeEnum {

    @XmlEnumValue("BPFM_UseAbbyyPredefinedFonts")
    BPFM_USE_ABBYY_PREDEFINED_FONTS("BPFM_UseAbbyyPredefinedFonts"),
    @XmlEnumValue("BPFM_UseSystemFonts")
    BPFM_USE_SYSTEM_FONTS("BPFM_UseSystemFonts");
    private final String value;

    BatchPDFFontModeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear search over values() using exact, case-sensitive equals. For example,
     * "bpfm_usesystemfonts" matches nothing and throws IllegalArgumentException. A null argument
     * also throws, because equals(null) is false for every constant.
     */
    public static BatchPDFFontModeEnum fromValue(String v) {
        for (BatchPDFFontModeEnum c: BatchPDFFontModeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
