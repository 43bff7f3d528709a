/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

/** Makes the non-visual parts of screens (facets), such as timers. */
public interface Facets {

    String NAME = "cuba_Facets";

    <T> T create(Class<T> facetClass);
}
