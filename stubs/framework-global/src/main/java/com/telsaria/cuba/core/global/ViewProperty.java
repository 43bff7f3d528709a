/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.io.Serializable;

/** A property of a view: its name, the view of the referenced entity (if any), and whether it loads lazily. */
public class ViewProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final View view;
    private final boolean lazy;

    public ViewProperty(String name, View view, boolean lazy) {
        this.name = name;
        this.view = view;
        this.lazy = lazy;
    }

    public String getName() {
        return name;
    }

    public View getView() {
        return view;
    }

    public boolean isLazy() {
        return lazy;
    }
}
