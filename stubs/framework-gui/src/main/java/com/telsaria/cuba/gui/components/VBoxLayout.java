/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A vertical box. */
public interface VBoxLayout extends BoxLayout {

    String NAME = BoxLayout.VBOX;
}
