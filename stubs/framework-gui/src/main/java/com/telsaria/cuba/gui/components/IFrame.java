/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** The older name of {@link Frame}. */
@Deprecated
public interface IFrame extends Frame {
}
