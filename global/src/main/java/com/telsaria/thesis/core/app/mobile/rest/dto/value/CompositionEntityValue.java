package com.telsaria.thesis.core.app.mobile.rest.dto.value;

import com.telsaria.chile.core.model.MetaClass;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * An item of a composition property sent by the client: the item's id, its entity class and its
 * property values by name (parsed as the card's own properties are).
 */
public class CompositionEntityValue implements Serializable {

    private static final long serialVersionUID = 5807261442357364139L;

    protected UUID id;

    protected MetaClass metaClass;

    protected Map<String, Object> properties;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
