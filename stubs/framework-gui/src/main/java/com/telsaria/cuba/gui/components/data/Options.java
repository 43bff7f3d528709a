/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.data;

import java.util.stream.Stream;

/** The options an options field offers. */
public interface Options<I> {

    Stream<I> getOptions();
}
