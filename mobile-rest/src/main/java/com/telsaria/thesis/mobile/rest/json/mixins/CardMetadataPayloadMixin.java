/*
 * Jackson mix-in mapping CardMetadataPayload getters to snake_case keys, including entity_name and
 * card_kinds_supported, which the kind mix-in hides.
 */
package com.telsaria.thesis.mobile.rest.json.mixins;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardMetadataPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public abstract class CardMetadataPayloadMixin extends CardMetadataPayload {

    @JsonProperty("id")
    public abstract UUID getId();

    @JsonProperty("name")
    public abstract String getName();

    @JsonProperty("entity_name")
    public abstract String getEntityName();

    @JsonProperty("available_to_create")
    public abstract boolean isAvailableToCreate();

    /**
     * Written by the ObjectMapper's own Date handling, not through JsonAdapterHelper.formatDate,
     * so its format depends on the mapper configuration.
     */
    @JsonProperty("delete_ts")
    public abstract Date getDeleteTs();

    @JsonProperty("card_kinds_supported")
    public abstract boolean isCardKindsSupported();

    @JsonProperty("properties")
    public abstract List<CardProperty> getProperties();
}
