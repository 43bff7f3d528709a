/*
 * Adds a Boolean type for the "onlineEditing_enabled" process variable to the types the base
 * transition datasource reports.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.workflow.gui.app.base.TransitionProcessVariablesDatasource;

import java.util.Map;

public class TsTransitionProcessVariablesDatasource extends TransitionProcessVariablesDatasource {

    @Override
    protected Map<String, Class> getVariableTypes() {
        Map<String, Class> variableTypes = super.getVariableTypes();

        variableTypes.put("onlineEditing_enabled", Boolean.class);

        return variableTypes;
    }
}
