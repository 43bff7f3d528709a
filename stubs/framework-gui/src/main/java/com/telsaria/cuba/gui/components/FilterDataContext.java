/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** The data of the parameter fields of a filter's conditions: the frame they belong to. */
public class FilterDataContext {

    protected final Frame frame;

    public FilterDataContext(Frame frame) {
        this.frame = frame;
    }

    public Frame getFrame() {
        return frame;
    }
}
