/*
 * Opens a window that shows the quickstart manual page in an embedded component, served from the
 * static controller address.
 */
package com.telsaria.thesis.web.ui.instruction;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Embedded;
import com.telsaria.cuba.web.controllers.ControllerUtils;

import java.util.Map;

import javax.inject.Inject;

public class InstructionWindow extends AbstractWindow {

    @Inject
    protected Embedded instruction;

    protected static String MANUAL_PATH = "manual_html/quickstart.html";

    @Override
    public void init(Map<String, Object> params) {
        String header = (String) params.get("header");
        // The header parameter is appended as is after the page path; when it is absent, nothing
        // is added.
        String path = ControllerUtils.getControllerURL("/static/") + MANUAL_PATH
                + (header != null ? header : "");
        instruction.setSource(path);
    }
}
