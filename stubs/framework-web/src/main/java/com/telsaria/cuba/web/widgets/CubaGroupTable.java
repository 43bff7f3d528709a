/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The Vaadin table of the group table (the compatibility table; group rows are not drawn). */
public class CubaGroupTable extends CubaTable {
}
