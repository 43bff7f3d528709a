/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.exception;

import com.telsaria.cuba.web.App;

import com.vaadin.server.ErrorEvent;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Handles the exceptions of the given class names: the first exception in the cause chain whose class
 * is one of them is handed to doHandle.
 */
public abstract class AbstractExceptionHandler implements ExceptionHandler {

    protected final List<String> classNames;

    protected AbstractExceptionHandler(String... classNames) {
        this.classNames = Arrays.asList(classNames);
    }

    @Override
    public boolean handle(ErrorEvent event, App app) {
        for (Throwable t = event.getThrowable(); t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (classNames.contains(t.getClass().getName()) && canHandle(t.getClass().getName(), t.getMessage(), t)) {
                doHandle(app, t.getClass().getName(), t.getMessage(), t);
                return true;
            }
        }
        return false;
    }

    protected boolean canHandle(String className, String message, @Nullable Throwable throwable) {
        return true;
    }

    protected abstract void doHandle(App app, String className, String message, @Nullable Throwable throwable);
}
