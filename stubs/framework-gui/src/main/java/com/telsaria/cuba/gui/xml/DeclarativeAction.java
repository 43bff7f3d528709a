/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml;

import com.telsaria.cuba.gui.components.AbstractAction;

/** An action declared in a screen descriptor whose "invoke" attribute names a controller method. */
public abstract class DeclarativeAction extends AbstractAction {

    protected DeclarativeAction(String id) {
        super(id);
    }
}
