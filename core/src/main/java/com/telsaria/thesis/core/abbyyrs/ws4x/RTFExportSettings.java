/*
 * Holds the RTF output options sent to the service as an extension of OutputFormatSettings. Under
 * XML Schema extension rules the inherited elements come first, followed by these seven in
 * propOrder. JAXB reads and writes the fields directly, so accessor names such as
 * getRTFSynthesisMode for rtfSynthesisMode play no part in the XML.
 */
package com.telsaria.thesis.core.abbyyrs.ws4x;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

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

    // This is the only reference-typed field and it is marked required, yet it is null on a new
    // instance until set; the int and boolean fields instead start at 0 and false and are always
    // written.
    @XmlElement(name = "RTFSynthesisMode", required = true)
    protected RTFSynthesisModeEnum rtfSynthesisMode;
    // Plain int with no unit stated; in the XML a width of zero cannot be told apart from one that
    // was never set.
    @XmlElement(name = "PaperWidth")
    protected int paperWidth;
    @XmlElement(name = "PaperHeight")
    protected int paperHeight;
    @XmlElement(name = "ForceFixedPageSize")
    protected boolean forceFixedPageSize;
    @XmlElement(name = "WritePictures")
    protected boolean writePictures;
    @XmlElement(name = "HighlightErrorsWithBackgroundColor")
    protected boolean highlightErrorsWithBackgroundColor;
    @XmlElement(name = "KeepPages")
    protected boolean keepPages;

    public RTFSynthesisModeEnum getRTFSynthesisMode() {
        return rtfSynthesisMode;
    }

    public void setRTFSynthesisMode(RTFSynthesisModeEnum value) {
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
