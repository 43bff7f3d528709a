/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

/** Makes screen fragments in the current UI. */
public interface Fragments {

    String NAME = "cuba_Fragments";
}
