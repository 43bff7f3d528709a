/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.condition;

import com.telsaria.cuba.core.global.filter.LogicalOp;

/** An AND/OR group of the conditions below it in the conditions tree. */
public class GroupCondition extends AbstractCondition {

    protected LogicalOp groupType;

    public GroupCondition(LogicalOp groupType) {
        this.groupType = groupType;
        this.group = true;
        this.name = groupType.getId();
        this.caption = groupType.getId().toUpperCase();
    }

    protected GroupCondition(GroupCondition other) {
        super(other);
        this.groupType = other.groupType;
    }

    public LogicalOp getGroupType() {
        return groupType;
    }

    @Override
    public AbstractCondition createCopy() {
        return new GroupCondition(this);
    }
}
