/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A box whose children flow left to right and wrap onto new lines. */
public interface FlowBoxLayout extends BoxLayout {

    String NAME = "flowBox";
}
