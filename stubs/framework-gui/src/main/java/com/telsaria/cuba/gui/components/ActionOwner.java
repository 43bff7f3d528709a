/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A component that shows an action (a button, a menu item). */
public interface ActionOwner {

    Action getAction();

    void setAction(Action action);
}
