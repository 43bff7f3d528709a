/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.model;

/** Loads a collection container by a query, up to a maximum number of rows. */
public interface BaseCollectionLoader {

    CollectionContainer getContainer();

    int getMaxResults();
}
