/*
 * Describes a process for the mobile client: its id, the process roles, start and cancel
 * transitions, custom transitions, states with their own transitions, and flags for ordering,
 * duration and mobile availability.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.process;

import com.google.common.collect.Lists;
import com.telsaria.workflow.core.entity.ProcRole;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class MobileClientProcessDefinition implements Serializable {

    protected UUID id;

    /**
     * Roles and states start as empty lists, so their getters do not return null unless a setter
     * stores null.
     */
    protected List<ProcRole> processRoles = Lists.newArrayList();

    protected ProcessTransition startTransition;

    protected ProcessTransition cancelTransition;

    /**
     * Unlike roles and states, this has no default and stays null until set, so callers must check
     * for null before iterating.
     */
    protected List<ProcessTransition> customTransitions;

    protected List<ProcessState> states = Lists.newArrayList();

    /**
     * Boxed Booleans that default to false but can be set to null, unlike the primitive
     * availability flag below.
     */
    protected Boolean orderEnabled = false;

    protected Boolean durationEnabled = false;

    /**
     * Defaults to true, so a definition counts as available unless something turns it off.
     */
    protected boolean availableForMobileClient = true;

    public UUID getId() {
        return id;
    }

    public MobileClientProcessDefinition setId(UUID id) {
        this.id = id;
        return this;
    }

    public List<ProcessState> getStates() {
        return states;
    }

    public MobileClientProcessDefinition setStates(List<ProcessState> states) {
        this.states = states;
        return this;
    }

    public ProcessTransition getStartTransition() {
        return startTransition;
    }

    public MobileClientProcessDefinition setStartTransition(ProcessTransition startTransition) {
        this.startTransition = startTransition;
        return this;
    }


    public ProcessTransition getCancelTransition() {
        return cancelTransition;
    }

    public MobileClientProcessDefinition setCancelTransition(ProcessTransition cancelTransition) {
        this.cancelTransition = cancelTransition;
        return this;
    }

    public List<ProcessTransition> getCustomTransitions() {
        return customTransitions;
    }

    public MobileClientProcessDefinition setCustomTransitions(List<ProcessTransition> customTransitions) {
        this.customTransitions = customTransitions;
        return this;
    }

    public List<ProcRole> getProcessRoles() {
        return processRoles;
    }

    public MobileClientProcessDefinition setProcessRoles(List<ProcRole> processRoles) {
        this.processRoles = processRoles;
        return this;
    }

    /**
     * Uses a get prefix although the value is a primitive boolean, which matters to tools that
     * find properties by accessor name.
     */
    public boolean getAvailableForMobileClient() {
        return availableForMobileClient;
    }

    public MobileClientProcessDefinition setAvailableForMobileClient(boolean availableForMobileClient) {
        this.availableForMobileClient = availableForMobileClient;
        return this;
    }

    public Boolean getOrderEnabled() {
        return orderEnabled;
    }

    /**
     * Every setter returns the definition, so one can be built in a chain; setters replace the
     * stored list or value without copying.
     */
    public MobileClientProcessDefinition setOrderEnabled(Boolean orderEnabled) {
        this.orderEnabled = orderEnabled;
        return this;
    }

    public Boolean getDurationEnabled() {
        return durationEnabled;
    }

    public MobileClientProcessDefinition setDurationEnabled(Boolean durationEnabled) {
        this.durationEnabled = durationEnabled;
        return this;
    }
}
