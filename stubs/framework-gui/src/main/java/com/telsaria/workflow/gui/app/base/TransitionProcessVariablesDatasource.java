/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base;

import com.telsaria.workflow.gui.data.ProcessVariablesDatasource;

import java.util.HashMap;
import java.util.Map;

/** The process variables a transition form edits ("varsDs"); subclasses add variables and their types. */
public class TransitionProcessVariablesDatasource extends ProcessVariablesDatasource {

    /** Variable name to its Java type; a new mutable map on each call. */
    @Override
    protected Map<String, Class> getVariableTypes() {
        Map<String, Class> types = new HashMap<>();
        types.put("dueDate", java.util.Date.class);
        return types;
    }
}
