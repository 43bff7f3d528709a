/*
 * Maps the PDF/A mode names used in the XML to Java constants. Each constant keeps its exact XML
 * spelling, so value() and fromValue() convert in both directions.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PdfAModeEnum")
@XmlEnum
public enum PdfAModeEnum {

    @XmlEnumValue("PDFAM_PdfA_1a")
    PDFAM_PDF_A_1_A("PDFAM_PdfA_1a"),
    @XmlEnumValue("PDFAM_PdfA_1b")
    PDFAM_PDF_A_1_B("PDFAM_PdfA_1b"),
    @XmlEnumValue("PDFAM_PdfA_2a")
    PDFAM_PDF_A_2_A("PDFAM_PdfA_2a"),
    @XmlEnumValue("PDFAM_PdfA_2b")
    PDFAM_PDF_A_2_B("PDFAM_PdfA_2b"),
    @XmlEnumValue("PDFAM_PdfA_2u")
    PDFAM_PDF_A_2_U("PDFAM_PdfA_2u");
    private final String value;

    PdfAModeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans all constants comparing the exact, case-sensitive spelling. An unknown string or null
     * matches nothing and throws IllegalArgumentException with the input as its message.
     */
    public static PdfAModeEnum fromValue(String v) {
        for (PdfAModeEnum c: PdfAModeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
