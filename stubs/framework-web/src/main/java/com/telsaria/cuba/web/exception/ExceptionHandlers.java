/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.exception;

import com.telsaria.cuba.web.App;

import com.vaadin.server.ErrorEvent;

import java.util.LinkedList;
import java.util.List;

/** The exception handlers of an App: the last added is asked first, then the default one. */
public class ExceptionHandlers {

    protected final App app;
    protected final LinkedList<ExceptionHandler> handlers = new LinkedList<>();
    protected ExceptionHandler defaultHandler;

    public ExceptionHandlers(App app) {
        this.app = app;
    }

    public void addHandler(ExceptionHandler handler) {
        if (!handlers.contains(handler)) {
            handlers.addFirst(handler);
        }
    }

    public void setDefaultHandler(ExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    public List<ExceptionHandler> getHandlers() {
        return handlers;
    }

    public void removeAll() {
        handlers.clear();
    }

    /** Hands the error to the first handler that takes it; false when none does. */
    public boolean handle(ErrorEvent event) {
        for (ExceptionHandler handler : handlers) {
            if (handler.handle(event, app)) {
                return true;
            }
        }
        return defaultHandler != null && defaultHandler.handle(event, app);
    }
}
