/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

import com.telsaria.cuba.gui.Screens;

/** What a screen lives in: the screens manager and its options. */
public interface ScreenContext {

    Screens getScreens();
}
