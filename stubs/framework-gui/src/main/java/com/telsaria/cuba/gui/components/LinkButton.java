/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A button shown as a link. */
public interface LinkButton extends Button {

    String NAME = "linkButton";

    boolean isWordWrap();

    void setWordWrap(boolean wordWrap);
}
