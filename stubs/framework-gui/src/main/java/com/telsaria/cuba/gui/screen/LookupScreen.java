/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

import com.telsaria.cuba.core.entity.Entity;


/** A screen that picks entity instances and hands them to a select handler. */
public interface LookupScreen<T extends Entity> {
}
