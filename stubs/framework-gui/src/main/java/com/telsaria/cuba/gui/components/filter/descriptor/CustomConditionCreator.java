/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.descriptor;

import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;
import com.telsaria.cuba.gui.components.filter.condition.CustomCondition;

/** The "new custom condition" entry: makes an empty custom condition the custom condition editor fills. */
public class CustomConditionCreator extends AbstractConditionDescriptor {

    public CustomConditionCreator(String caption, String filterComponentName) {
        super("creator", caption, filterComponentName);
    }

    @Override
    public AbstractCondition createCondition() {
        CustomCondition condition = new CustomCondition();
        condition.setName(createParamName("custom").substring(("component$" + filterComponentName + ".").length()));
        return condition;
    }
}
