/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.edit;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;

import java.util.Map;

import javax.inject.Inject;

/** Edits a custom condition (passed as "condition"): its caption, where fragment and join. */
public class CustomConditionEditor extends AbstractWindow {

    @Inject
    protected TextField<String> nameField;
    @Inject
    protected TextField<String> whereField;
    @Inject
    protected TextField<String> joinField;

    protected AbstractCondition condition;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        condition = (AbstractCondition) params.get("condition");
        if (nameField != null) {
            nameField.setValue(condition.getLocCaption());
        }
        if (whereField != null) {
            whereField.setValue(condition.getWhere());
        }
        if (joinField != null) {
            joinField.setValue(condition.getJoin());
        }
    }

    /** Writes the fields into the condition and closes with "commit". */
    public void commit() {
        if (nameField != null) {
            condition.setLocCaption(nameField.getValue());
        }
        if (whereField != null) {
            condition.setWhere(whereField.getValue());
        }
        if (joinField != null) {
            condition.setJoin(joinField.getValue());
        }
        close("commit");
    }

    public void cancel() {
        close("cancel");
    }
}
