/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;

/** Edits the parameter value of one filter condition (with a remove button and operation choice). */
public class ParamEditor {

    protected final AbstractCondition condition;
    protected final boolean removeButtonVisible;
    protected final boolean operationEditable;

    public ParamEditor(AbstractCondition condition, boolean removeButtonVisible, boolean operationEditable) {
        this.condition = condition;
        this.removeButtonVisible = removeButtonVisible;
        this.operationEditable = operationEditable;
    }

    public AbstractCondition getCondition() {
        return condition;
    }

    public boolean isRemoveButtonVisible() {
        return removeButtonVisible;
    }

    /** Lays out the editor of the parameter value. */
    public void createParamEditLayout() {
    }
}
