/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A layout one of whose children may take the rest of its space. */
public interface ExpandingLayout extends Component {

    /** Gives the child the rest of the layout's space. */
    void expand(Component component);

    boolean isExpanded(Component component);
}
