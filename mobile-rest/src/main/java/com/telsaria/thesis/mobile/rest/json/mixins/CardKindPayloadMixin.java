/*
 * Jackson mix-in for CardKindPayload that renames its getters to snake_case keys, redeclaring them
 * abstract only to carry annotations.
 */
package com.telsaria.thesis.mobile.rest.json.mixins;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardKindPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;

import java.util.List;
import java.util.UUID;

public abstract class CardKindPayloadMixin extends CardKindPayload {

    @JsonProperty("id")
    public abstract UUID getId();

    @JsonProperty("type_id")
    public abstract UUID getTypeId();

    @JsonProperty("name")
    public abstract String getName();

    @JsonProperty("properties")
    public abstract List<CardProperty> getProperties();

    /**
     * Primitive booleans, so these keys are always true or false, never null.
     */
    @JsonProperty("available_to_create")
    public abstract boolean isAvailableToCreate();

    @JsonProperty("process_actors_adding_disabled")
    public abstract boolean isProcessActorsAddingDisabled();

    /**
     * Entity name and card-kind support are left out of kind JSON, whereas
     * CardMetadataPayloadMixin exposes both.
     */
    @JsonIgnore
    public abstract String getEntityName();

    @JsonIgnore
    public abstract boolean isCardKindsSupported();
}
