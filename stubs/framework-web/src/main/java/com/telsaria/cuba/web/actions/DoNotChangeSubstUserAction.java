/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.actions;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;

/** A dialog action that keeps the current user: it does nothing but close the dialog. */
public class DoNotChangeSubstUserAction extends AbstractAction {

    public DoNotChangeSubstUserAction() {
        super("doNotChangeSubstUserAction");
    }

    @Override
    public void actionPerform(Component component) {
    }
}
