/*
 * Describes one transition a user can take: its name and localized name, the action id to run,
 * whether to remove the card from the app folder, a success flag, preconditional handlers and a
 * form.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.process;

import java.io.Serializable;
import java.util.List;

public class ProcessTransition implements Serializable {

    protected String name;

    protected String locName;

    /**
     * Defaults to the same literal as the finish-assignment action id constant, so a transition
     * that never sets it runs that action.
     */
    protected String actionId = "finishAssignment";

    /**
     * Boxed and true by default, so a transition removes the card unless told otherwise; null is
     * also possible.
     */
    protected Boolean removeCardFromAppFolder = true;

    /**
     * Starts null, giving three states: true, false, or not set.
     */
    protected Boolean success;

    protected List<PreConditionalHandler> preConditionalHandlers;

    protected ProcessForm form;

    public String getName() {
        return name;
    }

    /**
     * These setters return ProcessTransition, so in a chain on a subclass the subclass's own
     * setters are no longer reachable without a cast.
     */
    public ProcessTransition setName(String name) {
        this.name = name;
        return this;
    }

    public String getLocName() {
        return locName;
    }

    public ProcessTransition setLocName(String locName) {
        this.locName = locName;
        return this;
    }

    public String getActionId() {
        return actionId;
    }

    public ProcessTransition setActionId(String actionId) {
        this.actionId = actionId;
        return this;
    }

    public Boolean getRemoveCardFromAppFolder() {
        return removeCardFromAppFolder;
    }

    public ProcessTransition setRemoveCardFromAppFolder(Boolean removeCardFromAppFolder) {
        this.removeCardFromAppFolder = removeCardFromAppFolder;
        return this;
    }

    public Boolean getSuccess() {
        return success;
    }

    public ProcessTransition setSuccess(Boolean success) {
        this.success = success;
        return this;
    }

    public List<PreConditionalHandler> getPreConditionalHandlers() {
        return preConditionalHandlers;
    }

    public ProcessTransition setPreConditionalHandlers(List<PreConditionalHandler> preConditionalHandlers) {
        this.preConditionalHandlers = preConditionalHandlers;
        return this;
    }

    public ProcessForm getForm() {
        return form;
    }

    public ProcessTransition setForm(ProcessForm form) {
        this.form = form;
        return this;
    }
}
