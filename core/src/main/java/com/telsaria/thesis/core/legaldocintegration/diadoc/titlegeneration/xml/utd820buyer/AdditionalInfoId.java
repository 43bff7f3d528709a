/*
 * JAXB binding for a group of AdditionalInfo Id/Value entries under one element, with an optional
 * InfoFileId attribute. Entries are added through the live list returned by getAdditionalInfo,
 * which has no matching setter.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AdditionalInfoId complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalInfoId", propOrder = {
        "additionalInfo"
})
public class AdditionalInfoId {

    @XmlElement(name = "AdditionalInfo")
    protected List<AdditionalInfo> additionalInfo;
    @XmlAttribute(name = "InfoFileId")
    protected String infoFileId;

    // Creates the list lazily, so callers never see null. An empty list writes no AdditionalInfo
    // children, and duplicate Ids are not filtered.
    public List<AdditionalInfo> getAdditionalInfo() {
        if (additionalInfo == null) {
            additionalInfo = new ArrayList<>();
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
