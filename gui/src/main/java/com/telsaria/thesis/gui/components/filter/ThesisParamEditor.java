/*
 * Passes the condition and both flags straight to ParamEditor and adds no behavior of its own.
 */
package com.telsaria.thesis.gui.components.filter;

import com.telsaria.cuba.gui.components.filter.ParamEditor;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;

public class ThesisParamEditor extends ParamEditor {
    public ThesisParamEditor(AbstractCondition condition, boolean removeButtonVisible, boolean operationEditable) {
        super(condition, removeButtonVisible, operationEditable);
    }
}
