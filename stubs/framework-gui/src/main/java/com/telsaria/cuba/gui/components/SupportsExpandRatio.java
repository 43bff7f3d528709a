/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A container whose children share its free space by expand ratios. */
public interface SupportsExpandRatio {

    void setExpandRatio(Component component, float ratio);
}
