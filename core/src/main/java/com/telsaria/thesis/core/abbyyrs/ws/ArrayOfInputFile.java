package com.telsaria.thesis.core.abbyyrs.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfInputFile complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * <complexType name="ArrayOfInputFile">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="InputFile" type="{http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml}InputFile" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfInputFile", propOrder = {"inputFile"})
@SuppressWarnings({"all"})
public class ArrayOfInputFile {

    // nillable means a list entry may be null; each entry that is added becomes one InputFile
    // element in the request.
    @XmlElement(name = "InputFile", nillable = true)
    protected List<InputFile> inputFile;

    /**
     * Gets the value of the inputFile property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the inputFile property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInputFile().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link InputFile }
     *
     * @return a list instance
     */
    public List<InputFile> getInputFile() {
        if (inputFile == null) {
            inputFile = new ArrayList<InputFile>();
        }
        return this.inputFile;
    }

}
