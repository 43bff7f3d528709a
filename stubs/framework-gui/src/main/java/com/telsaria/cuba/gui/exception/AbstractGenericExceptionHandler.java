/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.exception;

import com.telsaria.cuba.gui.WindowManager;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Handles the exceptions of the given class names: the first exception in the cause chain whose class is
 * one of them (and that canHandle accepts) is handed to doHandle.
 */
public abstract class AbstractGenericExceptionHandler implements GenericExceptionHandler {

    protected final List<String> classNames;

    protected AbstractGenericExceptionHandler(String... classNames) {
        this.classNames = Arrays.asList(classNames);
    }

    @Override
    public boolean handle(Throwable exception, WindowManager windowManager) {
        for (Throwable t = exception; t != null; t = t.getCause() == t ? null : t.getCause()) {
            String className = t.getClass().getName();
            if (classNames.contains(className) && canHandle(className, t.getMessage(), t)) {
                doHandle(className, t.getMessage(), t, windowManager);
                return true;
            }
        }
        return false;
    }

    protected boolean canHandle(String className, String message, @Nullable Throwable throwable) {
        return true;
    }

    protected abstract void doHandle(String className, String message, @Nullable Throwable throwable,
                                     WindowManager windowManager);
}
