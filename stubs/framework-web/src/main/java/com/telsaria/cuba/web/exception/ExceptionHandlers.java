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

    /** Adds a GUI-tier handler: it gets the error's exception and the App's window manager. */
    public void addHandler(com.telsaria.cuba.gui.exception.GenericExceptionHandler handler) {
        addHandler(new GenericHandlerAdapter(handler));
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

    /** A GUI-tier handler as a web handler; equal when it wraps the same handler. */
    protected static class GenericHandlerAdapter implements ExceptionHandler {
        protected final com.telsaria.cuba.gui.exception.GenericExceptionHandler handler;

        GenericHandlerAdapter(com.telsaria.cuba.gui.exception.GenericExceptionHandler handler) {
            this.handler = handler;
        }

        @Override
        public boolean handle(ErrorEvent event, App app) {
            return handler.handle(event.getThrowable(), app.getWindowManager());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof GenericHandlerAdapter && ((GenericHandlerAdapter) o).handler == handler;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(handler);
        }
    }
}
