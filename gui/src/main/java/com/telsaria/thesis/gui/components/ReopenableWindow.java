/*
 * Window that can reopen itself, optionally with new parameters, returning the resulting window.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.Window;

import java.util.Map;

public interface ReopenableWindow extends Window {

    public ReopenableWindow reopen();
    public ReopenableWindow reopen(Map<String, Object> params);

}
