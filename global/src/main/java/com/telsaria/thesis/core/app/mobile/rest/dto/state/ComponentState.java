/*
 * Serializable, chainable description of a named component's editability and visibility, extended
 * by PropertyComponentState.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.state;

import java.io.Serializable;

public class ComponentState implements Serializable {

    protected String name;
    protected boolean editable;
    /**
     * Defaults to true, so the no-argument constructor yields a visible but non-editable component
     * with a null name; the three-argument constructor overrides it.
     */
    protected boolean visible = true;

    public ComponentState() {
    }

    public ComponentState(String name, boolean editable, boolean visible) {
        this.name = name;
        this.editable = editable;
        this.visible = visible;
    }

    public String getName() {
        return name;
    }

    public ComponentState setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isEditable() {
        return editable;
    }

    public ComponentState setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public ComponentState setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
