/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

/** The container of the work area in single-window mode: holds the one window container shown. */
public class CubaSingleModeContainer extends VerticalLayout {

    public CubaSingleModeContainer() {
        setMargin(false);
        setSpacing(false);
    }

    /** The window container shown, or null. */
    public Component getWindowContainer() {
        return getComponentCount() > 0 ? getComponent(0) : null;
    }
}
