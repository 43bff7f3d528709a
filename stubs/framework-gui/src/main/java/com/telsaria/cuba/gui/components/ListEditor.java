/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.gui.components.data.Options;

/** A field editing a list of values chosen from options (filter "in" conditions). */
public interface ListEditor<V> extends Field<V> {

    String NAME = "listEditor";

    Options getOptions();

    void setOptions(Options options);
}
