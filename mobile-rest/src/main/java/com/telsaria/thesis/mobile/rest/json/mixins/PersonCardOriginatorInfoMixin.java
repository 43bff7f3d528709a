/*
 * Jackson mix-in naming the JSON keys of a person originator, which CardPayloadMixin places under
 * card_originator_info.
 */
package com.telsaria.thesis.mobile.rest.json.mixins;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.cardinfo.PersonCardOriginatorInfo;

import java.util.UUID;

public abstract class PersonCardOriginatorInfoMixin extends PersonCardOriginatorInfo {

    @JsonProperty("type")
    public abstract String getType();

    /**
     * A UUID, which Jackson writes in its canonical string form.
     */
    @JsonProperty("user_id")
    public abstract UUID getUserId();

    @JsonProperty("avatar_id")
    public abstract String getAvatarId();

    @JsonProperty("position")
    public abstract String getPosition();

    @JsonProperty("value")
    public abstract String getValue();
}
