/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.descriptor;

import com.telsaria.cuba.core.global.filter.Op;
import com.telsaria.cuba.gui.components.filter.Param;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;
import com.telsaria.cuba.gui.components.filter.condition.PropertyCondition;

/** A property of the filtered entity: makes a condition comparing it (text: contains; others: equals). */
public class PropertyConditionDescriptor extends AbstractConditionDescriptor {

    protected final Class javaClass;

    public PropertyConditionDescriptor(String name, String caption, Class javaClass, String filterComponentName) {
        super(name, caption, filterComponentName);
        this.javaClass = javaClass;
    }

    @Override
    public AbstractCondition createCondition() {
        Param param = new Param(new Param.Builder().setName(createParamName(name)).setJavaClass(javaClass));
        Op op = String.class.equals(javaClass) ? Op.CONTAINS : Op.EQUAL;
        return new PropertyCondition(name, caption, op, param);
    }
}
