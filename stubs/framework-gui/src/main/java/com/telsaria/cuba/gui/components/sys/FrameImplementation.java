/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.sys;

import com.telsaria.cuba.gui.components.Component;

/** The frame's side that components register with. */
public interface FrameImplementation {

    void registerComponent(Component component);
}
