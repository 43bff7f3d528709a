/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.core.config.Config;

/** Gives the implementation of a config interface. */
public interface Configuration {

    String NAME = "cuba_Configuration";

    <T extends Config> T getConfig(Class<T> configInterface);
}
