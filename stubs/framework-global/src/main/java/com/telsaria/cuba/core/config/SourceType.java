/* Stand-in for the framework (cuba config), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.config;

/** Where a configuration property is kept. */
public enum SourceType {
    /** System properties. */
    SYSTEM,
    /** The application's properties (app.properties and local.app.properties). */
    APP,
    /** The database (falls back to the application's properties until the core tier stores them). */
    DATABASE
}
