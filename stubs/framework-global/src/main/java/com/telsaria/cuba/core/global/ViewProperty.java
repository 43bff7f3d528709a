/* Stand-in for the framework's global tier: a property of a view, written from the project's callers. */
package com.telsaria.cuba.core.global;

/** A property of a view, with the view of the referenced entity if any (see {@link View.ViewProperty}). */
public abstract class ViewProperty {

    public abstract String getName();

    public abstract View getView();
}
