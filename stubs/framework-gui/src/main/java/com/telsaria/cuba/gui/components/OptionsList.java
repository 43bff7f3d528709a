/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** Options shown as a list box. */
public interface OptionsList<V, I> extends OptionsField<V, I> {

    String NAME = "optionsList";

    boolean isMultiSelect();

    void setMultiSelect(boolean multiselect);
}
