/*
 * Holds card type or kind metadata as a plain serializable bean whose fields are private, so
 * subclasses reach them only through accessors; setId, setName and setProperties return this while
 * the other setters return void, so a chain must end before any of those.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Payload class for passing information about CardType/CardKind to and from the mobile client.
 */
public class CardMetadataPayload implements Serializable {
    private UUID id;

    private String name;

    /**
     * Gson reads and writes this field under the JSON key entity_name instead of the field name.
     */
    @SerializedName("entity_name")
    private String entityName;

    private boolean availableToCreate;

    /**
     * Starts as true, so a payload reports kind support unless setCardKindsSupported(false) is
     * called; the no-argument constructor keeps this default when Gson builds the object from JSON
     * that lacks the field.
     */
    private boolean cardKindsSupported = true;

    private Date deleteTs;

    private List<CardProperty> properties;

    public CardMetadataPayload() {
    }

    public UUID getId() {
        return id;
    }

    public CardMetadataPayload setId(UUID id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailableToCreate() {
        return availableToCreate;
    }

    public void setAvailableToCreate(boolean availableToCreate) {
        this.availableToCreate = availableToCreate;
    }

    public CardMetadataPayload setName(String name) {
        this.name = name;
        return this;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Date getDeleteTs() {
        return deleteTs;
    }

    public void setDeleteTs(Date deleteTs) {
        this.deleteTs = deleteTs;
    }

    public List<CardProperty> getProperties() {
        return properties;
    }

    public CardMetadataPayload setProperties(List<CardProperty> properties) {
        this.properties = properties;
        return this;
    }

    public boolean isCardKindsSupported() {
        return cardKindsSupported;
    }

    public void setCardKindsSupported(boolean cardKindsSupported) {
        this.cardKindsSupported = cardKindsSupported;
    }
}
