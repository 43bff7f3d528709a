/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.actions;

import com.telsaria.cuba.gui.components.ListComponent;

/** An action of a list component (table, tree). */
public class ListAction extends BaseAction {

    protected ListComponent target;

    public ListAction(String id) {
        super(id);
    }

    public ListAction(String id, String shortcut) {
        super(id, shortcut);
    }

    public ListComponent getTarget() {
        return target;
    }

    public void setTarget(ListComponent target) {
        this.target = target;
    }
}
