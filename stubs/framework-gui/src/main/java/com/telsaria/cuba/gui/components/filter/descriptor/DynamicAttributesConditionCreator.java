/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.descriptor;

import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;
import com.telsaria.cuba.gui.components.filter.condition.CustomCondition;

/**
 * The "new dynamic attribute condition" entry: makes a condition the dynamic attributes condition editor fills
 * (a where fragment on the entity's category attribute values).
 */
public class DynamicAttributesConditionCreator extends AbstractConditionDescriptor {

    public DynamicAttributesConditionCreator(String caption, String filterComponentName) {
        super("dynamicAttributesCreator", caption, filterComponentName);
    }

    @Override
    public AbstractCondition createCondition() {
        CustomCondition condition = new CustomCondition();
        condition.setName(createParamName("dynAttr").substring(("component$" + filterComponentName + ".").length()));
        return condition;
    }
}
