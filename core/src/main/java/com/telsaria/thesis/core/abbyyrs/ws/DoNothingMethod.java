package com.telsaria.thesis.core.abbyyrs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="stub" type="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}StubFormatsCollection" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"stub"})
@XmlRootElement(name = "DoNothingMethod")
@SuppressWarnings({"all"})
public class DoNothingMethod {

    // The element is optional, so it stays null unless it is set.
    protected StubFormatsCollection stub;

    /**
     * Gets the value of the stub property.
     *
     * @return possible object is
     * {@link StubFormatsCollection }
     */
    public StubFormatsCollection getStub() {
        return stub;
    }

    /**
     * Sets the value of the stub property.
     *
     * @param value allowed object is
     *              {@link StubFormatsCollection }
     */
    public void setStub(StubFormatsCollection value) {
        this.stub = value;
    }

}
