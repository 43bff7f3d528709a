/* Stand-in for the framework (cuba config), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.config;

/** Where a configuration property is kept. */
public enum SourceType {
    /** System properties. */
    SYSTEM,
    /** The application's properties (app.properties and local.app.properties). */
    APP,
    /** The database (sys$Config, through the core tier). */
    DATABASE
}
