/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.condition;

import com.telsaria.cuba.gui.components.filter.Param;

/** A condition given as a JPQL where fragment (and join) of its own, with one parameter. */
public class CustomCondition extends AbstractCondition {

    public CustomCondition() {
    }

    public CustomCondition(String name, String caption, String where, String join, Param param) {
        this.name = name;
        this.caption = caption;
        this.where = where;
        this.join = join;
        this.param = param;
    }

    protected CustomCondition(CustomCondition other) {
        super(other);
    }

    @Override
    public AbstractCondition createCopy() {
        return new CustomCondition(this);
    }
}
