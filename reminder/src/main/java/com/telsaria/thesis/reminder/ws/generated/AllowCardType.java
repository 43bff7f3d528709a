package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for allowCardType complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="allowCardType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *       &lt;attribute name="allowCreate" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="allowUpdate" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "allowCardType", propOrder = {
        "name",
        "description"
})
public class AllowCardType {

    // name and description are required elements, written in propOrder sequence: name, then
    // description.
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String description;
    // The flags are boxed Booleans; null means the attribute was missing, so unboxing them
    // straight to boolean can throw NullPointerException.
    @XmlAttribute(name = "allowCreate")
    protected Boolean allowCreate;
    @XmlAttribute(name = "allowUpdate")
    protected Boolean allowUpdate;

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the allowCreate property.
     *
     * @return possible object is
     *         {@link Boolean }
     */
    public Boolean isAllowCreate() {
        return allowCreate;
    }

    /**
     * Sets the value of the allowCreate property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setAllowCreate(Boolean value) {
        this.allowCreate = value;
    }

    /**
     * Gets the value of the allowUpdate property.
     *
     * @return possible object is
     *         {@link Boolean }
     */
    public Boolean isAllowUpdate() {
        return allowUpdate;
    }

    /**
     * Sets the value of the allowUpdate property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setAllowUpdate(Boolean value) {
        this.allowUpdate = value;
    }

}
