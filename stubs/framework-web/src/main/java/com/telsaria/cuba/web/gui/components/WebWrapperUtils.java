/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.vaadin.ui.Alignment;

/** Conversions between the framework's component settings and Vaadin's. */
public final class WebWrapperUtils {

    private WebWrapperUtils() {
    }

    public static Alignment toVaadinAlignment(Component.Alignment alignment) {
        if (alignment == null) {
            return null;
        }
        switch (alignment) {
            case TOP_RIGHT:
                return Alignment.TOP_RIGHT;
            case TOP_CENTER:
                return Alignment.TOP_CENTER;
            case MIDDLE_RIGHT:
                return Alignment.MIDDLE_RIGHT;
            case MIDDLE_LEFT:
                return Alignment.MIDDLE_LEFT;
            case MIDDLE_CENTER:
                return Alignment.MIDDLE_CENTER;
            case BOTTOM_RIGHT:
                return Alignment.BOTTOM_RIGHT;
            case BOTTOM_LEFT:
                return Alignment.BOTTOM_LEFT;
            case BOTTOM_CENTER:
                return Alignment.BOTTOM_CENTER;
            default:
                return Alignment.TOP_LEFT;
        }
    }
}
