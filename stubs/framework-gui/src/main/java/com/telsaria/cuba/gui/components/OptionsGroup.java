/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** Options shown as radio buttons or check boxes. */
public interface OptionsGroup<V, I> extends OptionsField<V, I> {

    String NAME = "optionsGroup";

    boolean isMultiSelect();

    void setMultiSelect(boolean multiselect);

    Orientation getOrientation();

    void setOrientation(Orientation orientation);

    enum Orientation {
        HORIZONTAL, VERTICAL
    }
}
