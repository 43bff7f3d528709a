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

    /** Lays out the editor of the parameter value: the caption label and the field of the parameter's value. */
    @SuppressWarnings("unchecked")
    public void createParamEditLayout() {
        com.telsaria.cuba.gui.UiComponents uiComponents =
                com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.gui.UiComponents.NAME);
        captionLbl = uiComponents.create(Label.class);
        captionLbl.setValue(condition.getLocCaption());
        Param param = condition.getParam();
        if (param != null) {
            paramEditComponent = param.getType() == Param.Type.ENTITY
                    ? param.createEntityLookup(filterDataContext, Param.ValueProperty.VALUE)
                    : param.createTextField(Param.ValueProperty.VALUE);
        }
    }

    /** The action of the editor's remove button (takes the condition out of the filter). */
    protected com.telsaria.cuba.gui.components.Action removeButtonAction;

    public void setRemoveButtonAction(com.telsaria.cuba.gui.components.Action removeButtonAction) {
        this.removeButtonAction = removeButtonAction;
    }
}
