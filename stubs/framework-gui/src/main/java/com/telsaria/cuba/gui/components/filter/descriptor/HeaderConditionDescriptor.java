/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.descriptor;

import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;

/** A heading of the descriptors tree ("propertyConditions", "customConditions"); it makes no condition. */
public class HeaderConditionDescriptor extends AbstractConditionDescriptor {

    public HeaderConditionDescriptor(String name, String caption, String filterComponentName) {
        super(name, caption, filterComponentName);
    }

    @Override
    public AbstractCondition createCondition() {
        throw new UnsupportedOperationException("A heading makes no condition");
    }
}
