/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.mainwindow;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.VBoxLayout;

/** The work area of the main window: tabs or a single screen, over the initial layout. */
public interface AppWorkArea extends Component.OrderedContainer {

    String NAME = "workArea";

    enum Mode {
        TABBED, SINGLE
    }

    enum State {
        INITIAL_LAYOUT, WINDOW_CONTAINER
    }

    Mode getMode();

    void setMode(Mode mode);

    State getState();

    VBoxLayout getInitialLayout();

    void setInitialLayout(VBoxLayout initialLayout);

    /** The work area switched between the initial layout and the window container. */
    class StateChangeEvent extends java.util.EventObject {
        private final State state;

        public StateChangeEvent(AppWorkArea source, State state) {
            super(source);
            this.state = state;
        }

        public State getState() {
            return state;
        }
    }
}
