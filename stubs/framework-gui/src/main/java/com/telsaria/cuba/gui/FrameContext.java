/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.gui.components.Frame;

import java.util.Map;

/** The values of a frame's components and parameters, as its datasources' queries see them. */
public interface FrameContext {

    Frame getFrame();

    Map<String, Object> getParams();

    <T> T getParamValue(String param);

    <T> T getValue(String property);

    void setValue(String property, Object value);
}
