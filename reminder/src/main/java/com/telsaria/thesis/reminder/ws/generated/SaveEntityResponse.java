/*
 * Returns the result of a save: the saved entity's id followed by a url, both strings bound by
 * field.
 */
package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "entityId",
        "url"
})
@XmlRootElement(name = "SaveEntityResponse")
public class SaveEntityResponse {

    // Neither field has a default. When an unmarshalled response is missing either element, that
    // field stays null, because nothing in the accessors checks the required flag.
    @XmlElement(required = true)
    protected String entityId;
    @XmlElement(required = true)
    protected String url;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String value) {
        this.entityId = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

}
