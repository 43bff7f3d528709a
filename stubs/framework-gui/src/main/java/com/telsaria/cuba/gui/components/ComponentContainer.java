/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A container whose children can be added, removed and found by id. */
public interface ComponentContainer extends Component.Container {
}
