/*
 * JAXB root-element response carrying a list of EntityType items, built the same way as
 * LoadEntityResponse.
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
@XmlRootElement(name = "LoadListEntitiesResponse")
public class LoadListEntitiesResponse {

    protected List<EntityType> entity;

    // The list is created on first access and is never null; callers add results straight to it,
    // since there is no setter.
    public List<EntityType> getEntity() {
        if (entity == null) {
            entity = new ArrayList<EntityType>();
        }
        return entity;
    }

}
