/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.edit;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;

import java.util.Map;

/** Edits a condition on a dynamic attribute of the filtered entity (passed as "condition"). */
public class DynamicAttributesConditionEditor extends AbstractWindow {

    protected AbstractCondition condition;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        condition = (AbstractCondition) params.get("condition");
    }

    public void commit() {
        close("commit");
    }

    public void cancel() {
        close("cancel");
    }
}
