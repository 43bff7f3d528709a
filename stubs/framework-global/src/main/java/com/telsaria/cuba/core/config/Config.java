/* Stand-in for the framework (cuba config), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.config;

/** Base of the configuration interfaces; Configuration.getConfig answers them. */
public interface Config {
}
