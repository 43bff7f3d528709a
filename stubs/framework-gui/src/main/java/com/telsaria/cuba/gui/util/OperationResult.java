/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.util;

/** The result of an operation that may finish later (closing a screen or a tab): follow-ups run when it succeeds. */
public interface OperationResult {

    OperationResult then(Runnable runnable);
}
