/*
 * Jackson mix-in giving MobileClientProcessDefinition snake_case keys for its process roles, start
 * and cancel transitions, states and mobile-client flags.
 */
package com.telsaria.thesis.mobile.rest.json.mixins;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.MobileClientProcessDefinition;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ProcessState;
import com.telsaria.thesis.core.app.mobile.rest.dto.process.ProcessTransition;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.List;

public abstract class MobileClientProcessDefinitionMixin extends MobileClientProcessDefinition {
    @JsonProperty("process_roles")
    public abstract List<ProcRole> getProcessRoles();

    /**
     * Transitions and states are nested objects serialized through their own types' mappings.
     */
    @JsonProperty("start_transition")
    public abstract ProcessTransition getStartTransition();

    @JsonProperty("cancel_transition")
    public abstract ProcessTransition getCancelTransition();

    @JsonProperty("states")
    public abstract List<ProcessState> getStates();

    /**
     * Primitive, so always true or false; order_enabled and duration_enabled below are boxed and
     * may be written as null.
     */
    @JsonProperty("available_for_mobile_client")
    public abstract boolean getAvailableForMobileClient();

    @JsonProperty("order_enabled")
    public abstract Boolean getOrderEnabled();

    @JsonProperty("duration_enabled")
    public abstract Boolean getDurationEnabled();
}
