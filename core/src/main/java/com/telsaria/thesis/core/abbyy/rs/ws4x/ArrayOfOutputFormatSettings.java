/*
 * JAXB binding for ArrayOfOutputFormatSettings, a sequence of OutputFormatSettings elements that
 * may be nil.
 */
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOutputFormatSettings", propOrder = {
    "outputFormatSettings"
})
public class ArrayOfOutputFormatSettings {

    @XmlElement(name = "OutputFormatSettings", nillable = true)
    protected List<OutputFormatSettings> outputFormatSettings;

    
    // Allocates an ArrayList on the first call and returns it directly. Adding settings to the
    // returned list changes what is marshalled.
    public List<OutputFormatSettings> getOutputFormatSettings() {
        if (outputFormatSettings == null) {
            outputFormatSettings = new ArrayList<OutputFormatSettings>();
        }
        return this.outputFormatSettings;
    }

}
