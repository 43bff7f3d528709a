/*
 * JAXB root element userCardsList wrapping a list of UserCards, written as a userCardList element
 * that holds one userCard per entry. The list is kept exactly as passed to the constructor or
 * setter, and stays null on a default-constructed instance until it is set or unmarshalled.
 */
package com.telsaria.thesis.reminderfx.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "userCardsList")
@XmlAccessorType(XmlAccessType.NONE)
public class UserCardsXmlList {

    @XmlElementWrapper(name = "userCardList")
    @XmlElement(name = "userCard")
    private List<UserCards> userCardsList;

    public UserCardsXmlList() {
    }

    public UserCardsXmlList(List<UserCards> userCardList) {
        this.userCardsList = userCardList;
    }

    public List<UserCards> getUserCardsList() {
        return userCardsList;
    }

    public void setUserCardsList(List<UserCards> userCardsList) {
        this.userCardsList = userCardsList;
    }
}
