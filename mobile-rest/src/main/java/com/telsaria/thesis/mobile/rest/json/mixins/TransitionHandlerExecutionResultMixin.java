/*
 * Jackson mix-in for a transition handler result that writes the successful flag, the message and
 * card_update_needed, while keeping the HTTP code out of the JSON body.
 */
package com.telsaria.thesis.mobile.rest.json.mixins;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.TransitionHandlerExecutionResult;

public abstract class TransitionHandlerExecutionResultMixin extends TransitionHandlerExecutionResult {

    @JsonProperty("successful")
    public abstract boolean isSuccessful();

    @JsonProperty("message")
    @Override
    public abstract String getMessage();

    @JsonProperty("card_update_needed")
    public abstract boolean isCardUpdateNeeded();

    @JsonIgnore
    @Override
    public abstract String getHttpCode();
}
