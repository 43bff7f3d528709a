/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.condition;

import com.telsaria.cuba.gui.components.filter.Param;

/** The full-text search condition: its where clause joins the ids found for the search term (its parameter). */
public class FtsCondition extends AbstractCondition {

    public FtsCondition(String name, String caption, String where, Param param) {
        this.name = name;
        this.caption = caption;
        this.where = where;
        this.param = param;
    }

    protected FtsCondition(FtsCondition other) {
        super(other);
    }

    @Override
    public AbstractCondition createCopy() {
        return new FtsCondition(this);
    }
}
