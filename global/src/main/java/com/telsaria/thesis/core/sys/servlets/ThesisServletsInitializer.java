/*
 * Callback contract with three empty default hooks taking the servlet-context-initialized event,
 * so implementors override only the hooks they need.
 */
package com.telsaria.thesis.core.sys.servlets;

import com.telsaria.cuba.core.sys.servlet.events.ServletContextInitializedEvent;

public interface ThesisServletsInitializer {

    default void initServlets(ServletContextInitializedEvent event) {
    }

    default void initListeners(ServletContextInitializedEvent event) {
    }

    default void initFilters(ServletContextInitializedEvent event) {
    }
}
