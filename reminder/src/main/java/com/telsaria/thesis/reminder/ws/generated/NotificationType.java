/*
 * JAXB-mapped complex type notificationType, declared without @XmlRootElement, so it appears only
 * nested inside other elements. It combines four child elements (a dateTime, a description string,
 * a CardType and a UserType) with three optional string attributes: id, activity and status. The
 * accessors are plain gets and sets with no checks.
 */
package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "notificationType", propOrder = {
    "date",
    "description",
    "card",
    "user"
})
public class NotificationType {

    // XMLGregorianCalendar is bound to xs:dateTime, so it keeps the date, the time and any
    // timezone offset as given in the XML.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar date;
    @XmlElement(required = true)
    protected String description;
    @XmlElement(required = true)
    protected CardType card;
    @XmlElement(required = true)
    protected UserType user;
    // Attributes default to required = false, so id, activity and status may be null, and a null
    // attribute is left out of the element.
    @XmlAttribute(name = "id")
    protected String id;
    @XmlAttribute(name = "activity")
    protected String activity;
    @XmlAttribute(name = "status")
    protected String status;

    public XMLGregorianCalendar getDate() {
        return date;
    }

    public void setDate(XMLGregorianCalendar value) {
        this.date = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public CardType getCard() {
        return card;
    }

    public void setCard(CardType value) {
        this.card = value;
    }

    public UserType getUser() {
        return user;
    }

    public void setUser(UserType value) {
        this.user = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String value) {
        this.activity = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

}
