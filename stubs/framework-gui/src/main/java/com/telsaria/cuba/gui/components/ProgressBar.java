/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A progress indicator (value 0..1). */
public interface ProgressBar extends Field<Double> {

    String NAME = "progressBar";

    void setIndeterminate(boolean indeterminate);
}
