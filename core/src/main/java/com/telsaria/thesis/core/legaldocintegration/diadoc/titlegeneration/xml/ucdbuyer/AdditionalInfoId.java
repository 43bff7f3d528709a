/*
 * Groups any number of AdditionalInfo entries as repeated AdditionalInfo child elements, with an
 * optional InfoFileId attribute on the container.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalInfoId", propOrder = {
    "additionalInfo"
})
public class AdditionalInfoId {

    @XmlElement(name = "AdditionalInfo")
    protected List<AdditionalInfo> additionalInfo;
    @XmlAttribute(name = "InfoFileId")
    protected String infoFileId;

    // There is no setter. This returns the live list, creating it empty on first use, and callers
    // add entries to it. Adding two items gives two AdditionalInfo elements in list order, and an
    // empty list gives none.
    public List<AdditionalInfo> getAdditionalInfo() {
        if (additionalInfo == null) {
            additionalInfo = new ArrayList<AdditionalInfo>();
        }
        return this.additionalInfo;
    }

    public String getInfoFileId() {
        return infoFileId;
    }

    public void setInfoFileId(String value) {
        this.infoFileId = value;
    }

}
