/*
 * Holds RTF export options as a JAXB-bound subtype of OutputFormatSettings, so it travels in XML
 * wherever that base type is expected. With field access, JAXB reads and writes the fields
 * directly and ignores the accessors. propOrder fixes the element order to the schema sequence.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <pre>
 * &lt;complexType name="RTFExportSettings">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}OutputFormatSettings">
 *       &lt;sequence>
 *         &lt;element name="RTFSynthesisMode" type="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}RTFSynthesisModeEnum"/>
 *         &lt;element name="PaperWidth" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="PaperHeight" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="ForceFixedPageSize" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="WritePictures" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="HighlightErrorsWithBackgroundColor" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="KeepPages" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RTFExportSettings", propOrder = {
    "rtfSynthesisMode",
    "paperWidth",
    "paperHeight",
    "forceFixedPageSize",
    "writePictures",
    "highlightErrorsWithBackgroundColor",
    "keepPages"
})
public class RTFExportSettings
    extends OutputFormatSettings
{

    // Marked required in the schema, but as an object reference it is null until set; because
    // access is by field, the XML name comes from this annotation, not from the differently cased
    // getter.
    @XmlElement(name = "RTFSynthesisMode", required = true)
    protected RTFSynthesisModeEnum rtfSynthesisMode;
    // A primitive int, so an unset width is sent as 0 rather than left out; nothing here checks
    // units or range.
    @XmlElement(name = "PaperWidth")
    protected int paperWidth;
    // Same as width: defaults to 0 and is always written.
    @XmlElement(name = "PaperHeight")
    protected int paperHeight;
    // This and the following booleans default to false and are always written, so "not set" cannot
    // be told apart from false.
    @XmlElement(name = "ForceFixedPageSize")
    protected boolean forceFixedPageSize;
    @XmlElement(name = "WritePictures")
    protected boolean writePictures;
    @XmlElement(name = "HighlightErrorsWithBackgroundColor")
    protected boolean highlightErrorsWithBackgroundColor;
    @XmlElement(name = "KeepPages")
    protected boolean keepPages;

    /**
     * @return
     *     possible object is
     *     {@link RTFSynthesisModeEnum }
     */
    public RTFSynthesisModeEnum getRTFSynthesisMode() {
        return rtfSynthesisMode;
    }

    /**
     * @param value
     *     allowed object is
     *     {@link RTFSynthesisModeEnum }
     */
    public void setRTFSynthesisMode(RTFSynthesisModeEnum value) {
        // Stores the value without checks; null is accepted.
        this.rtfSynthesisMode = value;
    }

    public int getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(int value) {
        this.paperWidth = value;
    }

    public int getPaperHeight() {
        return paperHeight;
    }

    public void setPaperHeight(int value) {
        this.paperHeight = value;
    }

    public boolean isForceFixedPageSize() {
        return forceFixedPageSize;
    }

    public void setForceFixedPageSize(boolean value) {
        this.forceFixedPageSize = value;
    }

    public boolean isWritePictures() {
        return writePictures;
    }

    public void setWritePictures(boolean value) {
        this.writePictures = value;
    }

    public boolean isHighlightErrorsWithBackgroundColor() {
        return highlightErrorsWithBackgroundColor;
    }

    public void setHighlightErrorsWithBackgroundColor(boolean value) {
        this.highlightErrorsWithBackgroundColor = value;
    }

    public boolean isKeepPages() {
        return keepPages;
    }

    public void setKeepPages(boolean value) {
        this.keepPages = value;
    }

}
