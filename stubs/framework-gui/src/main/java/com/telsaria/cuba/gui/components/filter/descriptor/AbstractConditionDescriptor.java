/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.descriptor;

import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;

/** An entry of the "add condition" choice: its name and caption, and the condition it makes. */
public abstract class AbstractConditionDescriptor {

    protected String name;
    protected String caption;
    /** The id of the filter component, the middle part of the parameter names ({@code component$<id>.<name>}). */
    protected String filterComponentName;

    protected AbstractConditionDescriptor(String name, String caption, String filterComponentName) {
        this.name = name;
        this.caption = caption;
        this.filterComponentName = filterComponentName;
    }

    public String getName() {
        return name;
    }

    public String getLocCaption() {
        return caption;
    }

    /** A new condition of this kind. */
    public abstract AbstractCondition createCondition();

    /** A parameter name unique in the filter: {@code component$<filter id>.<base><random number>}. */
    protected String createParamName(String base) {
        return "component$" + filterComponentName + "." + base.replace('.', '_')
                + (10000 + new java.util.Random().nextInt(90000));
    }

    @Override
    public String toString() {
        return getLocCaption();
    }
}
