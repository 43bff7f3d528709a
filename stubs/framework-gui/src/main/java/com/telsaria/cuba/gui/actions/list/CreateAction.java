/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.actions.list;

import com.telsaria.cuba.gui.components.actions.ListAction;

/** The list action of the newer screen API that creates an entity of its list. */
public class CreateAction extends ListAction {

    public static final String ID = "create";

    public CreateAction() {
        super(ID);
    }
}
