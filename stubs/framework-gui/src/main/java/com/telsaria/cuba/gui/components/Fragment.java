/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.gui.screen.ScreenFragment;

/** The component of a screen fragment. */
public interface Fragment extends Frame {

    String NAME = "fragment";

    ScreenFragment getController();
}
