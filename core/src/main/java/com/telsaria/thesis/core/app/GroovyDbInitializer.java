/*
 * Declares a named component whose single method performs initialization.
 */
package com.telsaria.thesis.core.app;

public interface GroovyDbInitializer {

    String NAME = "ts_GroovyDbInitializer";

    /**
     * Initialization method.
     */
    void initialize();
}
