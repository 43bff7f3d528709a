/*
 * Jackson mix-in that exposes a ReferencePayload as id, entity_name and values, each value
 * serialized by ReferenceValue's own mapping.
 */
package com.telsaria.thesis.mobile.rest.json.mixins;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.ReferencePayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.ReferenceValue;

import java.util.List;
import java.util.UUID;

public abstract class ReferencePayloadMixin extends ReferencePayload {

    @JsonProperty("id")
    public abstract UUID getId();

    @JsonProperty("entity_name")
    public abstract String getEntityName();

    @JsonProperty("values")
    public abstract List<ReferenceValue> getValues();
}
