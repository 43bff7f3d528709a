/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base;

import java.util.HashMap;
import java.util.Map;

/** The process variables a transition form edits; subclasses add variables and their types. */
public class TransitionProcessVariablesDatasource {

    /** Variable name to its Java type; a new mutable map on each call. */
    protected Map<String, Class> getVariableTypes() {
        return new HashMap<>();
    }
}
