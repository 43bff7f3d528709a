/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FilterDataContext;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;

/** Edits the parameter value of one filter condition (with a remove button and operation choice). */
public class ParamEditor {

    protected final AbstractCondition condition;
    protected final boolean removeButtonVisible;
    protected final boolean operationEditable;
    protected FilterDataContext filterDataContext;
    /** The field editing the parameter value and the label with the condition's caption. */
    protected Component paramEditComponent;
    protected Label<String> captionLbl;

    public ParamEditor(AbstractCondition condition, boolean removeButtonVisible, boolean operationEditable) {
        this.condition = condition;
        this.removeButtonVisible = removeButtonVisible;
        this.operationEditable = operationEditable;
    }

    public ParamEditor(AbstractCondition condition, FilterDataContext filterDataContext, boolean removeButtonVisible,
                       boolean operationEditable) {
        this(condition, removeButtonVisible, operationEditable);
        this.filterDataContext = filterDataContext;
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
