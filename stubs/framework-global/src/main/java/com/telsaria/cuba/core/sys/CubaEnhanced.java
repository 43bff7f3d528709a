/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

/** Marks an entity class whose setters fire propertyChanged. */
public interface CubaEnhanced {
}
