/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A text area the user can resize. */
public interface ResizableTextArea<V> extends TextArea<V> {

    String NAME = "resizableTextArea";

    void setResizable(boolean resizable);
}
