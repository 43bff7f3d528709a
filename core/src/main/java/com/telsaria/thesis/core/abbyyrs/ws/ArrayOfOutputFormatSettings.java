package com.telsaria.thesis.core.abbyyrs.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfOutputFormatSettings complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * <complexType name="ArrayOfOutputFormatSettings">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="OutputFormatSettings" type="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}OutputFormatSettings" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOutputFormatSettings", propOrder = {"outputFormatSettings"})
@SuppressWarnings({"all"})
public class ArrayOfOutputFormatSettings {

    // nillable means a list entry may be null; entries may hold subclasses such as
    // InternalFormatSettings.
    @XmlElement(name = "OutputFormatSettings", nillable = true)
    protected List<OutputFormatSettings> outputFormatSettings;

    /**
     * Gets the value of the outputFormatSettings property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the outputFormatSettings property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOutputFormatSettings().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link OutputFormatSettings }
     *
     * @return a list instance
     */
    public List<OutputFormatSettings> getOutputFormatSettings() {
        if (outputFormatSettings == null) {
            outputFormatSettings = new ArrayList<OutputFormatSettings>();
        }
        return this.outputFormatSettings;
    }

}
