/*
 * Names one process state and lists the transitions allowed from it.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.process;

import java.io.Serializable;
import java.util.List;

public class ProcessState implements Serializable {
    /**
     * Private, unlike the other fields of these classes, so subclasses must go through the
     * accessors.
     */
    private String name;

    /**
     * Has no default, so it is null until set.
     */
    protected List<ProcessTransition> transitions;

    public String getName() {
        return name;
    }

    public ProcessState setName(String name) {
        this.name = name;
        return this;
    }

    public List<ProcessTransition> getTransitions() {
        return transitions;
    }

    public ProcessState setTransitions(List<ProcessTransition> transitions) {
        this.transitions = transitions;
        return this;
    }
}
