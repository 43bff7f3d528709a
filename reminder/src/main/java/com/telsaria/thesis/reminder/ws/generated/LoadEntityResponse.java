/*
 * JAXB root-element response holding a list of EntityType items, each marshalled as a repeated
 * entity element.
 */
package com.telsaria.thesis.reminder.ws.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "entity"
})
@XmlRootElement(name = "LoadEntityResponse")
public class LoadEntityResponse {

    protected List<EntityType> entity;

    // Creates the list lazily, so it is never null; an empty list marshals to no entity elements.
    public List<EntityType> getEntity() {
        if (entity == null) {
            entity = new ArrayList<EntityType>();
        }
        return entity;
    }

}
