/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.data.options;

import com.telsaria.cuba.gui.components.data.Options;

import java.util.List;
import java.util.stream.Stream;

/** A list of values as options. */
public class ListOptions<I> implements Options<I> {

    protected final List<I> options;

    public ListOptions(List<I> options) {
        this.options = options;
    }

    @Override
    public Stream<I> getOptions() {
        return options.stream();
    }
}
