/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Fragment;
import com.telsaria.cuba.gui.components.impl.FrameImpl;
import com.telsaria.cuba.gui.screen.ScreenFragment;

/** The component of a screen fragment in the web client: a frame whose owner is the fragment's controller. */
public class WebFragment extends FrameImpl implements Fragment {

    protected ScreenFragment controller;

    @Override
    public ScreenFragment getController() {
        return controller;
    }

    public void setController(ScreenFragment controller) {
        this.controller = controller;
        setFrameOwner(controller);
    }
}
