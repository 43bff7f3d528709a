/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** Layout capabilities: margins and spacing. */
public interface Layout extends ComponentContainer {

    interface Spacing {
        void setSpacing(boolean enabled);

        boolean getSpacing();
    }

    interface Margin {
        void setMargin(boolean enable);

        void setMargin(boolean topEnable, boolean rightEnable, boolean bottomEnable, boolean leftEnable);
    }
}
