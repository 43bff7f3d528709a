/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.exception;

import com.telsaria.cuba.web.App;

import com.vaadin.server.ErrorEvent;

/** Handles an exception of the web UI; true when it did. */
public interface ExceptionHandler {

    boolean handle(ErrorEvent event, App app);
}
