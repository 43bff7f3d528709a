/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.presentations;

/** Told when the presentations of a component change. */
public interface PresentationsChangeListener {
}
