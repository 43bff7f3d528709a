/*
 * JAXB root element cards holding a list of Card records, written as a cardList element that wraps
 * one card element per entry. With XmlAccessType.NONE only the annotated field is mapped. The
 * no-argument constructor lets JAXB create instances when reading XML.
 */
package com.telsaria.thesis.reminderfx.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cards")
@XmlAccessorType(XmlAccessType.NONE)
public class Cards {

    @XmlElementWrapper(name = "cardList")
    @XmlElement(name = "card")
    private List<Card> recordList;

    public Cards() {
    }

    public Cards(List<Card> recordList) {
        this.recordList = recordList;
    }

    public List<Card> getRecordList() {
        return recordList;
    }

    public void setRecordList(List<Card> recordList) {
        this.recordList = recordList;
    }
}
