package com.telsaria.thesis.core.app.mobile.rest.dto.value;

import java.util.Map;

/**
 * A reference to an entity as the client shows it: its id, title (instance name), description,
 * and the values of the related properties configured for the card property, by property name.
 */
public class EntityPropertyValue implements CardPropertyValue {

    private static final long serialVersionUID = -1533806385208012549L;

    protected String entityId;

    protected String title;

    protected String description;

    protected Map<String, CardPropertyValue> relatedPropertyValues;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, CardPropertyValue> getRelatedPropertyValues() {
        return relatedPropertyValues;
    }

    public void setRelatedPropertyValues(Map<String, CardPropertyValue> relatedPropertyValues) {
        this.relatedPropertyValues = relatedPropertyValues;
    }
}
