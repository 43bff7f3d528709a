/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.HasValue;

import java.util.Collections;
import java.util.Map;

/** A frame's parameters (those it was opened with) and the values of its components by id. */
public class FrameContextImpl implements FrameContext {

    protected final Frame frame;

    public FrameContextImpl(Frame frame) {
        this.frame = frame;
    }

    @Override
    public Frame getFrame() {
        return frame;
    }

    @Override
    public Map<String, Object> getParams() {
        return frame.getContext() == null || frame.getContext().getParams() == null
                ? Collections.emptyMap() : frame.getContext().getParams();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getParamValue(String param) {
        return (T) getParams().get(param);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(String property) {
        Component component = frame.getComponent(property);
        return component instanceof HasValue ? (T) ((HasValue) component).getValue() : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setValue(String property, Object value) {
        Component component = frame.getComponent(property);
        if (component instanceof HasValue) {
            ((HasValue<Object>) component).setValue(value);
        }
    }
}
