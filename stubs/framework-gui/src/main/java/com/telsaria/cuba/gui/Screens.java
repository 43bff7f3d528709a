/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.gui.screen.FrameOwner;
import com.telsaria.cuba.gui.screen.OpenMode;
import com.telsaria.cuba.gui.screen.Screen;

import java.util.Collection;

/** Creates, shows and lists the screens of the current UI. */
public interface Screens {

    String NAME = "cuba_Screens";

    <S extends Screen> S create(Class<S> screenClass, OpenMode openMode);

    Screen create(String screenId, OpenMode openMode);

    void show(Screen screen);

    void remove(Screen screen);

    OpenedScreens getOpenedScreens();

    /** The screens open in the main window, its tabs and dialogs. */
    /** How a screen is shown (OpenMode's constants). */
    interface LaunchMode {
    }

    interface OpenedScreens {
        Collection<Screen> getAll();

        Collection<Screen> getActiveScreens();

        Collection<Screen> getDialogScreens();
    }
}
