/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** Collapsible sections, each holding one component. */
public interface Accordion extends TabSheet {

    String NAME = "accordion";
}
