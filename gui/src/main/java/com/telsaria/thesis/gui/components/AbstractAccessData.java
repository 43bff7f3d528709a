package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.Component;

import java.util.Collection;
import java.util.Map;

/**
 * Base of the access data of the editors: it keeps the screen parameters it was made with and is
 * asked, component by component, to apply its rules (see visitComponent).
 */
public abstract class AbstractAccessData {

    protected final Map<String, Object> params;

    public AbstractAccessData(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Applies the access rules to one component of the screen; components are all components of the
     * container the component is in. Nothing to apply by default.
     */
    public void visitComponent(Component component, Collection<Component> components) {
    }
}
